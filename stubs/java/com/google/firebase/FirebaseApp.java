// Stand-in for com.google.firebase.FirebaseApp: firebase-analytics is not served here and
// firebase-common's dependencies don't resolve. Named apps only, kept in this process.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
    private static final Map<String, FirebaseApp> sApps = new HashMap<>();

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        FirebaseApp app = new FirebaseApp(context);
        sApps.put(name, app);
        return app;
    }

    /**
     * Throws IllegalStateException for a name that was never initialised.
     */
    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = sApps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
