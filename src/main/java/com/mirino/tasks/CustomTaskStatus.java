/*
 * Stages a CustomTask run reports to its listeners' onStatus callback.
 */
package com.mirino.tasks;

public enum CustomTaskStatus {
    STARTED,
    STOPPED,
    FINISHED,
    CANCELED,
    UPDATES,
    RETRY,
}
