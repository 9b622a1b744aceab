/*
 * Runs CustomTask objects on a scheduled thread pool and keeps a list of tasks that have been
 * started but not yet finished or canceled. start wires each task to a shared internal listener
 * plus a caller or default listener, resets its retry state and schedules it; the task then drives
 * its own life cycle by reporting status back. On RETRY the internal listener reschedules the same
 * object, and on FINISHED or CANCELED it drops it from the list, so isEmpty and hasTask count
 * tasks still in play, retries included.
 */
package com.mirino.tasks;

import com.mirino.utils.ELog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CustomTaskExecutor {
    private static final ELog eLog = new ELog(CustomTaskExecutor.class);

    private final ScheduledExecutorService mExecutorService;

    /**
     * Guarded by this executor's monitor; every access goes through a synchronized method.
     */
    private final List<TaskInfo> mTaskList = new ArrayList<>();

    private CustomTaskListener mDefTaskListener;

    /**
     * Called on pool threads from inside CustomTask.run, so remove and restart take this
     * executor's lock from there. For a canceled task, remove runs twice; the second call finds
     * nothing and returns.
     */
    private final CustomTaskListener mIntervalTaskListener = (task, status, retryCount, result) -> {
        switch (status) {
            case FINISHED:
            case CANCELED:
                remove(task);
                break;

            case RETRY:
                restart(task);
                break;

            default:
                break;
        }
    };

    private static class TaskInfo {
        long mDelay;

        Future mFuture;
        CustomTask mTask;
    }

    public CustomTaskExecutor(int nThreads, CustomTaskListener l) {
        mExecutorService = Executors.newScheduledThreadPool(nThreads);
        mDefTaskListener = l;
    }

    public CustomTaskExecutor(int nThreads) {
        this(nThreads, null);
    }

    public void setDefTaskListener(CustomTaskListener listener) {
        mDefTaskListener = listener;
    }

    public void start(Class<? extends CustomTask> cls) {
        start(cls, null);
    }

    public void start(Class<? extends CustomTask> cls, CustomTaskListener listener) {
        // Defaults: run at once, 10000 ms first retry delay, up to 10 retries.
        start(cls, listener, 0, 10 * 1000, 10);
    }

    public void start(CustomTask task) {
        start(task, (CustomTaskListener) null);
    }

    public void start(CustomTask task, CustomTaskListener listener) {
        start(task, listener, 0, 10 * 1000, 10);
    }

    public synchronized void start(Class<? extends CustomTask> cls, long delay, long minRetryDelay, int retryCount) {
        start(cls, (CustomTaskListener) null, delay, minRetryDelay, retryCount);
    }

    public synchronized void start(Class<? extends CustomTask> cls, CustomTaskListener listener, long delay, long minRetryDelay, int retryCount) {
        if (cls == null) return;
        CustomTask task = null;
        try {
            // Needs an accessible no-argument constructor. On failure task stays null, and the
            // start call below does nothing.
            task = cls.newInstance();
        } catch (Exception e) {
            eLog.e(e);
        }
        start(task, listener, delay, minRetryDelay, retryCount);
    }

    public synchronized void start(CustomTask task, long delay, long minRetryDelay, int retryCount) {
        start(task, (CustomTaskListener) null, delay, minRetryDelay, retryCount);
    }

    public synchronized void start(CustomTask task, CustomTaskListener listener, long delay, long minRetryDelay, int retryCount) {
        if (task == null) return;

        task.setExecutorListener(mIntervalTaskListener);
        // The default listener is copied in at start, so a later setDefTaskListener does not reach
        // tasks already started.
        task.setTaskListener(listener == null ? mDefTaskListener : listener);
        task.setRetryInfo(minRetryDelay, retryCount);

        final TaskInfo info = new TaskInfo();
        info.mTask = task;
        info.mDelay = delay;
        info.mFuture = mExecutorService.schedule(task, delay, TimeUnit.MILLISECONDS);
        mTaskList.add(info);
    }

    /**
     * Matches by identity and removes only the first entry for that object.
     */
    public synchronized void remove(CustomTask task) {
        for (int i = 0; i < mTaskList.size(); i++) {
            final TaskInfo info = mTaskList.get(i);
            if (info.mTask == task) {
                mTaskList.remove(i);
                return;
            }
        }
    }

    public synchronized boolean isEmpty() {
        return mTaskList.isEmpty();
    }

    public boolean hasTask(Class<? extends CustomTask> cls) {
        return getTaskInfo(cls) != null;
    }

    private synchronized TaskInfo getTaskInfo(Class<? extends CustomTask> cls) {
        for (final TaskInfo info: mTaskList) {
            // Exact class match: an instance of a subclass of cls does not count.
            if (info.mTask.getClass() == cls) {
                return info;
            }
        }
        return null;
    }

    private synchronized void restart(CustomTask task) {
        // Uses the delay the task just computed in run, which has already been multiplied for this
        // retry.
        mExecutorService.schedule(task, task.getRetryDelay(), TimeUnit.MILLISECONDS);
    }
}
