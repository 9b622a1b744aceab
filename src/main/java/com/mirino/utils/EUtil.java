/*
 * Static helpers for Android package and debug info, system properties, intent logging, byte
 * toggling and a file-extension check; each method stands alone and they share only the fixed
 * extension list.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;

public class EUtil {
    private static final String[] sSupportedExtensions = new String[] {".gif", ".webp", ".png"};

    public static String getPackageVersion(String pkgName, Context context) {
        // Returns "" for an empty name, a null context or a package that is not installed.
        if (TextUtils.isEmpty(pkgName) || context == null) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void xorBuf(byte[] buf, int start, int end) {
        // Toggles the lowest bit of each byte in [start, end); a second call over the same range
        // restores the buffer.
        for (int i = start; i < end; i++) {
            buf[i] ^= 0x01;
        }
    }

    public static boolean isEncoded(String name) {
        for (String ext : sSupportedExtensions) {
            // Locale.ROOT keeps lowercasing independent of the device locale, so "A.PNG" matches
            // ".png" everywhere; a null name throws.
            if (name.toLowerCase(Locale.ROOT).endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public static void dumpIntent(Intent intent, ELog logger) {
        logger.d("dumpIntent() called with: intent = [%s]", intent);
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            Iterator<String> keys = bundle.keySet().iterator();
            logger.d("Dumping Intent start");
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = bundle.get(key);
                logger.d("[%s=%s]", key, value);
            }
            logger.d("Dumping Intent end");
        }
    }

    public static String getSystemPropertiesProxyValue(String key, ELog logger) {
        String ret_val = "";
        try {
            // android.os.SystemProperties is not public SDK, so it is reached by reflection; any
            // failure is logged and "" is returned.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", String.class);
            ret_val = (String) get.invoke(null, key);
        } catch (Exception e) {
            logger.d("get value error: " + e.getMessage());
            e.printStackTrace();
        }
        logger.i("get system key %s, value %s", key, ret_val);
        return ret_val;
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // True when the app's manifest marks it debuggable; any exception reads as not
            // debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
