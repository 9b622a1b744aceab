/*
 * Outcome of one doTask attempt; the defaults mean failed but retry wanted, and both setters
 * return this for chaining.
 */
package com.mirino.tasks;

public class CustomTaskRes {
    public boolean isSuccessful;
    public boolean isNeedRetry;

    public CustomTaskRes() {
        isSuccessful = false;
        isNeedRetry = true;
    }

    public CustomTaskRes setResult(boolean successful) {
        isSuccessful = successful;
        return this;
    }

    public CustomTaskRes setRetry(boolean needRetry) {
        isNeedRetry = needRetry;
        return this;
    }
}
