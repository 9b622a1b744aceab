/*
 * Checks that a file sync blocks its caller until the host answers with code 50. The send runs on
 * its own thread, and the test watches the started services directly rather than through
 * host.await, which would answer 30010 at once. After 200 ms of waiting, the test answers by hand
 * and measures how long the send was held.
 */
package com.mirino.effectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mirino.utils.EPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The host's file-copied answer (code 50) releases the waiting file sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.serveGames();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void fileCopiedReleasesTheWaitingSend() throws Exception {
        host.startService(true);
        EPath file = TestHost.write(TestHost.root().append("x.cfg"), "{}");
        // An array, so the thread's lambda can hand its time back.
        long[] took = {-1};
        Thread sender = new Thread(() -> {
            long start = System.nanoTime();
            SyncManager.getInstance().send(file);
            took[0] = (System.nanoTime() - start) / 1000000;
        });
        sender.start();
        long end = System.currentTimeMillis() + 1000;
        // getAllStartedServices does not consume the intents, so polling here leaves the copy
        // intent for the checks below.
        while (started().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(200);
        // Still waiting for the host's answer
        assertTrue(sender.isAlive());

        host.send(50);

        sender.join(2000);
        // At least the 200 ms waited before answering, and released soon after the answer.
        assertTrue("took " + took[0], took[0] >= 200 && took[0] < 600);
        Intent copy = started().get(0);
        assertEquals(30010, copy.getIntExtra("Command", 0));
        assertEquals(file.toString(), copy.getStringExtra("srcFilePath"));
    }

    private static List<Intent> started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
    }
}
