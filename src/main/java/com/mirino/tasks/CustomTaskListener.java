package com.mirino.tasks;

/**
 * retryCount is -1 where the status carries none, and 0 for RETRY.
 */
public interface CustomTaskListener {

    /**
     * 任务状态变化时回调, 重复执行时回调多次
     * @param result task执行结果
     */
    void onStatus(CustomTask task, CustomTaskStatus status, int retryCount, Object result);
}
