/*
 * Stores a uid and token, and doTask does no work, finishing at once with a successful result.
 */
package com.mirino.tasks;

public class UpdateTask extends CustomTask {
    public String mUid;
    public String mToken;


    public UpdateTask(String uid, String token) {
        this.mUid = uid;
        this.mToken = token;
    }

    @Override
    public CustomTaskRes doTask() {

        return new CustomTaskRes().setResult(true);
    }

}
