/*
 * A monitor-based gate: lock blocks one caller until unlock or the timeout, and isLocked reports
 * whether a caller is waiting.
 */
package com.mirino.utils;

public class Mutex {
    private boolean mLocked = false;

    /**
     * 加锁
     *
     * @param timeout    锁定时间
     * @return 加锁是否成功
     */
    public synchronized boolean lock(long timeout) {
        if (mLocked) {
            return false;
        }
        mLocked = true;
        try {
            // wait releases the monitor so unlock can run; a timeout of 0 waits until notified,
            // and expiry of the timeout also returns true.
            this.wait(timeout);
        } catch (InterruptedException e) {
            mLocked = false;
            return false;
        }
        mLocked = false;
        return true;
    }

    public synchronized boolean unlock() {
        if (mLocked) {
            // 先解除阻塞，再置锁状态
            this.notify();
            mLocked = false;
        }
        return true;
    }

    //----------------------------------------
    // 属性
    //----------------------------------------
    /**
     * 是否已锁定
     */
    public synchronized boolean isLocked() {
        return mLocked;
    }
}
