/*
 * Holds a context and exposes creatorsStudioEffectControl, which ignores its arguments and always
 * returns 0.
 */
package com.mirino.os;

import android.content.Context;

public class BstHostCallManager {
    private static final String TAG = "BstHostCallManager";
    private final Context mContext;

    public BstHostCallManager(Context context) {
        this.mContext = context;
    }

    public int creatorsStudioEffectControl(int effectType, String packageName, String effectID) {
        return 0;
    }
}
