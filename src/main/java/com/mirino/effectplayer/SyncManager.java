/*
 * Sends one file to the host by service intent and blocks the caller until EffectService relays
 * the host's reply to onSend; both methods use the same Mutex.
 */
package com.mirino.effectplayer;

import android.content.Intent;

import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.Mutex;

/**
 * Sync manager to make sure file was send completely.
 */
public class SyncManager {
    private static final ELog eLog = new ELog(SyncManager.class);
    private static SyncManager sSyncManager = new SyncManager();
    private final Mutex mMutex;

    public static SyncManager getInstance() {
        return sSyncManager;
    }

    private SyncManager() {
        mMutex = new Mutex();
    }

    /**
     * Returns false only when the file is missing; once the file is sent it returns true whatever
     * the host answers.
     */
    public boolean send(EPath path) {
        if (!path.exists()) {
            return false;
        }

        String destPath = path.getRelPath();
        eLog.i("send [%s] to [%s]", path.toString(), destPath);
        Intent intent = EGlobal.getCmdIntent(30010);
        intent.putExtra("srcFilePath", path.toString());
        intent.putExtra("destFilePath", destPath);
        intent.putExtra("returnCode", 1);
        EGlobal.startService(intent);
        // Wait until onSend() is called or the timeout elapses
        mMutex.lock(1000L);
        return true;
    }

    /**
     * Called from the EffectService worker thread with the host's reply.
     */
    public void onSend(int ret) {
        mMutex.unlock();
        eLog.i("onSend");
    }
}
