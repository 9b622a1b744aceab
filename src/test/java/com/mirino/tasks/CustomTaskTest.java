/*
 * Drives CustomTask subclasses through a real CustomTaskExecutor and checks the stream of statuses
 * a listener receives. It checks how many runs happen, the retry delay seen at each STARTED, that
 * FINISHED or CANCELED arrives exactly once, and that the executor no longer holds the task
 * afterwards. Flaky picks success, retryability or an exception for each run from its own counter.
 * Recorder gathers statuses from executor threads and opens a latch on FINISHED, so every test
 * starts a task, waits on that latch and only then reads the counters. The calls show that the
 * last two arguments of start act as the base retry delay and the retry limit: a limit of 3 gives
 * 4 runs, and -1 keeps retrying until the task is cancelled.
 */
package com.mirino.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Rule behind jobs 8-11 (update chain): CustomTask retries, give-up and cancel through CustomTaskExecutor. */
@RunWith(RobolectricTestRunner.class)
public class CustomTaskTest {

    /** Fails retryably (or throws) until its run number reaches okAt; okAt 0 never succeeds. */
    static class Flaky extends CustomTask {
        /**
         * Atomic because doTask runs on executor threads while the test thread polls this counter.
         */
        final AtomicInteger runs = new AtomicInteger();
        /**
         * With okAt 3, runs 1 and 2 return false and run 3 returns true, because the check is n >=
         * okAt.
         */
        int okAt;
        /**
         * retry false makes the first failure final; throwing replaces every result with an
         * exception, which the executor retries like a retryable failure.
         */
        boolean retry = true;
        boolean throwing;

        @Override
        public CustomTaskRes doTask() {
            int n = runs.incrementAndGet();
            if (throwing) {
                throw new IllegalStateException("run " + n);
            }
            // The retry flag is set on every result, even a successful one, so success alone must
            // end the task.
            return new CustomTaskRes().setResult(okAt > 0 && n >= okAt).setRetry(retry);
        }
    }

    /** Records the statuses a task reports and the retry delay at each start. */
    static class Recorder implements CustomTaskListener {
        /**
         * Synchronized because onStatus is called from executor threads while the test thread
         * reads these lists.
         */
        final List<CustomTaskStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        final List<Long> delays = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onStatus(CustomTask task, CustomTaskStatus status, int retryCount, Object result) {
            statuses.add(status);
            if (status == CustomTaskStatus.STARTED) {
                // The delay read at STARTED is the one that led to this run, so there is one entry
                // per run.
                delays.add(task.getRetryDelay());
            }
            if (status == CustomTaskStatus.FINISHED) {
                // The latch opens on the first FINISHED only; a second FINISHED changes nothing
                // here, so the tests count FINISHED separately.
                finished.countDown();
            }
        }

        int count(CustomTaskStatus s) {
            // Copying first takes the list's lock once, so counting never iterates while another
            // thread appends.
            return Collections.frequency(new ArrayList<>(statuses), s);
        }

        void await() throws InterruptedException {
            // Bounded to 5 seconds, so a task that never finishes fails the test instead of
            // hanging it.
            assertTrue("task did not finish", finished.await(5, TimeUnit.SECONDS));
            Thread.sleep(50); // a wrong reschedule after FINISHED would show up here
        }
    }

    @Test
    public void retriesUntilSuccessThenFinishesOnceAndLeavesTheExecutor() throws Exception {
        CustomTaskExecutor executor = new CustomTaskExecutor(2);
        Flaky task = new Flaky();
        task.okAt = 3;
        Recorder rec = new Recorder();
        executor.start(task, rec, 30, 5, 10);
        // Checked right after start, so the task counts as held by the executor while its runs are
        // still pending.
        assertTrue(executor.hasTask(Flaky.class));
        assertFalse(executor.isEmpty());

        rec.await();
        // Runs 1 and 2 fail retryably and run 3 succeeds: three STARTED, one FINISHED, and
        // FINISHED comes last.
        assertEquals(3, task.runs.get());
        assertEquals(3, rec.count(CustomTaskStatus.STARTED));
        assertEquals(1, rec.count(CustomTaskStatus.FINISHED));
        assertEquals(CustomTaskStatus.FINISHED, rec.statuses.get(rec.statuses.size() - 1));
        assertFalse(executor.hasTask(Flaky.class));
        assertTrue(executor.isEmpty());
    }

    @Test
    public void givesUpAfterMaxRetriesWithGrowingDelaysOrAtOnceWithoutRetry() throws Exception {
        CustomTaskExecutor executor = new CustomTaskExecutor(2);
        // An exception is retryable: 1 run + 3 retries, delays 10, 10*1, 10*2, 20*3
        Flaky throwing = new Flaky();
        throwing.throwing = true;
        Recorder rec = new Recorder();
        executor.start(throwing, rec, 0, 10, 3);
        rec.await();
        assertEquals(4, throwing.runs.get());
        // The last value is 20 × 3, not 10 × 3, so each growing delay multiplies the previous
        // delay by the retry number, not the base.
        assertEquals(List.of(10L, 10L, 20L, 60L), rec.delays);
        assertEquals(1, rec.count(CustomTaskStatus.FINISHED));

        // Fixed delay when setIncDelay(false)
        Flaky fixed = new Flaky();
        // With growth off, every delay stays at the base 10; a limit of 2 gives 1 + 2 = 3 runs.
        fixed.setIncDelay(false);
        Recorder recFixed = new Recorder();
        executor.start(fixed, recFixed, 0, 10, 2);
        recFixed.await();
        assertEquals(3, fixed.runs.get());
        assertEquals(List.of(10L, 10L, 10L), recFixed.delays);

        // setRetry(false): one run, then FINISHED
        Flaky noRetry = new Flaky();
        // A non-retryable failure ends the task on its first run despite the limit of 10,
        // reporting STOPPED before FINISHED.
        noRetry.retry = false;
        Recorder recNo = new Recorder();
        executor.start(noRetry, recNo, 0, 10, 10);
        recNo.await();
        assertEquals(1, noRetry.runs.get());
        assertEquals(List.of(CustomTaskStatus.STARTED, CustomTaskStatus.STOPPED, CustomTaskStatus.FINISHED),
                recNo.statuses);
        // All three tasks ran on this executor, and none of them is left.
        assertTrue(executor.isEmpty());
    }

    @Test
    public void canceledTaskEndsWithCanceledAndLeavesTheExecutor() throws Exception {
        CustomTaskExecutor executor = new CustomTaskExecutor(1);
        Flaky endless = new Flaky();
        endless.setIncDelay(false);
        Recorder rec = new Recorder();
        // A limit of -1 never gives up, so only cancel ends this task; the loop waits for at least
        // two runs or 5 seconds.
        executor.start(endless, rec, 0, 20, -1);
        long end = System.currentTimeMillis() + 5000;
        while (endless.runs.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Cancelling yields one CANCELED and still a FINISHED, which rec.await waits for.
        endless.canncel();
        rec.await();
        assertEquals(1, rec.count(CustomTaskStatus.CANCELED));
        int runs = endless.runs.get();
        // If no run starts in the next 100 ms, cancel also stopped any rescheduling.
        Thread.sleep(100);
        assertEquals(runs, endless.runs.get());
        assertTrue(executor.isEmpty());

        // Endless retries grow their delays too: 10, 10*1, 10*2, 20*3
        Flaky growing = new Flaky();
        Recorder recGrowing = new Recorder();
        // Growth is left on here, so unlimited retries are shown to grow the same way as limited
        // ones.
        executor.start(growing, recGrowing, 0, 10, -1);
        end = System.currentTimeMillis() + 5000;
        while (growing.runs.get() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        growing.canncel();
        recGrowing.await();
        // Only the first four values are compared, because more runs may start before the cancel
        // takes effect.
        assertEquals(List.of(10L, 10L, 20L, 60L), recGrowing.delays.subList(0, 4));
    }
}
