/*
 * Base for retryable background jobs: a subclass supplies doTask, and run wraps it, reports each
 * stage to two listeners and decides whether another attempt is wanted. On every status change the
 * executor listener hears first, then the task listener; only the executor listener gets RETRY,
 * which is its cue to schedule this same object again after getRetryDelay. setRetryInfo has to be
 * called before the first run, because run advances the count and delay it sets across attempts.
 */
package com.mirino.tasks;

import com.mirino.utils.ELog;

public abstract class CustomTask implements Runnable {
    private static final ELog eLog = new ELog(CustomTask.class);

    protected long mRetryDelay;
    protected long mMinRetryDelay;

    protected int mRetryCount;
    protected int mMaxRetryCount;

    /**
     * When true, each retry multiplies the delay by the new retry count, so waits grow across
     * attempts.
     */
    protected boolean mIncDelay = true;
    protected boolean mIsCanceled = false;

    protected CustomTaskListener mTaskListener = null;
    protected CustomTaskListener mExecutorListener = null;

    public void setIncDelay(final boolean incDelay) {
        mIncDelay = incDelay;
    }

    public void setRetryInfo(final long delay, final int retryCount) {
        mMinRetryDelay = delay;
        mMaxRetryCount = retryCount;
        mRetryCount = 0;
        mRetryDelay = delay;
    }

    public void setTaskListener(CustomTaskListener listener) {
        mTaskListener = listener;
    }

    public void setExecutorListener(CustomTaskListener listener) {
        mExecutorListener = listener;
    }

    /**
     * The flag is only read when a failed run asks to retry, under the same monitor, so a run in
     * progress still completes and a successful run still finishes normally.
     */
    public synchronized void canncel() {
        mIsCanceled = true;
    }

    protected void setStatus(CustomTaskStatus status) {
        setStatus(status, -1, null);
    }

    protected void setStatus(CustomTaskStatus status, int retryCount) {
        setStatus(status, retryCount, null);
    }

    protected void setStatus(CustomTaskStatus status, Object result) {
        setStatus(status, -1, result);
    }

    protected void setStatus(CustomTaskStatus status, int retryCount, Object result) {
        if (mExecutorListener != null) {
            mExecutorListener.onStatus(this, status, retryCount, result);
        }

        if (mTaskListener != null) {
            mTaskListener.onStatus(this, status, retryCount, result);
        }
    }

    public long getRetryDelay() {
        return mRetryDelay;
    }

    @Override
    public void run() {
        // If doTask throws an Exception, this default result stays in use: not successful, retry
        // wanted.
        CustomTaskRes res = new CustomTaskRes();
        setStatus(CustomTaskStatus.STARTED, mRetryCount);
        try {
            res = doTask();
        } catch (Exception e) {
            eLog.e(e);
            res.isSuccessful = false;
        } catch (Throwable e) {
            eLog.e(e);
            // An Error or other non-Exception throwable gives up; isSuccessful is still false from
            // the default.
            res.isNeedRetry = false;
        }
        setStatus(CustomTaskStatus.STOPPED, res);

        // Give-up falls through to the else branch below and reports FINISHED.
        if (!res.isSuccessful && !res.isNeedRetry) {
            eLog.w("Give up retry for task [%s]", getTaskInfo());
        }
        if (!res.isSuccessful && res.isNeedRetry) {
            synchronized (this) {
                if (mIsCanceled) {
                    eLog.i("Task [%s] canceled", getClass().getSimpleName());
                    setStatus(CustomTaskStatus.CANCELED, res);
                    setStatus(CustomTaskStatus.FINISHED, res);
                    return;
                }
            }

            // The post-increment compares the old count, so a max of 10 allows retries numbered 1
            // to 10. It runs for endless retries (a negative max) too, so their delays grow.
            if ((mRetryCount++ < mMaxRetryCount) || (mMaxRetryCount < 0)) {
                if (mIncDelay) {
                    // With a 10000 ms minimum, retries 1, 2 and 3 wait 10000, 20000 and 60000 ms,
                    // since each product builds on the last.
                    mRetryDelay *= mRetryCount;
                }
                eLog.i("[%d/%d] Retry task [%s] after [%d] ms.", mRetryCount, mMaxRetryCount, getTaskInfo(), mRetryDelay);
            } else {
                eLog.i("The maximum number of retries reached for [%s]!", getTaskInfo());
                setStatus(CustomTaskStatus.FINISHED, res);
                return;
            }

            if (mExecutorListener != null) {
                // This call bypasses setStatus, so the task listener never sees RETRY, and a count
                // of 0 is passed.
                mExecutorListener.onStatus(this, CustomTaskStatus.RETRY, 0, res);
            }
        } else {
            setStatus(CustomTaskStatus.FINISHED, res);
        }
    }

    public String getTaskInfo() {
        return getClass().getSimpleName();
    }

    public abstract CustomTaskRes doTask();
}
