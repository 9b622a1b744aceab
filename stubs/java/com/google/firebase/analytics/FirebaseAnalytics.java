// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: firebase-analytics is not served
// here. logEvent writes the event and its parameters to the log instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("logEvent ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, sb.toString());
    }
}
