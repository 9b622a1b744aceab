package com.mirino.effectplayer;

import android.content.Intent;

import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;

/**
 * Control effect in NOW.GG host
 */
public class EffectControlNowGG implements EffectControlHost {
    private static final ELog eLog = new ELog(EffectControlNowGG.class);

    @Override
    public void effectControl(int code, String name, String data) {
        // Sends the command as a service intent: code goes in "code", name in "name" and data in
        // "data". Nothing waits for a reply.
        Intent intent = EGlobal.getCmdIntent(31000);
        intent.putExtra("code", code);
        intent.putExtra("name", name);
        intent.putExtra("data", data);
        EGlobal.startService(intent);
    }
}
