/*
 * Forwards an effect control code, name and data to the host call manager and logs its result
 * code, which is not returned to the caller.
 */
package com.mirino.effectplayer;

import com.mirino.os.BstHostCallManager;
import com.mirino.utils.ELog;

/**
 * Control effect in BS5 host, through its host call manager
 */
public class EffectControlBS5 implements EffectControlHost {
    private static final ELog eLog = new ELog(EffectControlBS5.class);
    /**
     * Supplied by the caller; every effectControl call goes through it.
     */
    private final BstHostCallManager mHostCallManager;

    public EffectControlBS5(BstHostCallManager hostCallManager) {
        mHostCallManager = hostCallManager;
    }

    @Override
    public void effectControl(int code, String name, String data) {
        int ret = mHostCallManager.creatorsStudioEffectControl(code, name, data);
        eLog.i("effectControl [%d] [%s] [%s] returns [%d]", code, name, data, ret);
    }
}
