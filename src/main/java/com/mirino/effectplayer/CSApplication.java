/*
 * Starts the app's analytics when the process is created: it registers a separate Firebase app
 * named "Analytics", then keeps that app's FirebaseAnalytics instance in a static field for other
 * code to read.
 */
package com.mirino.effectplayer;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CSApplication extends Application {
    /**
     * Set only in onCreate, so it stays null until the Application has been created.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setProjectId("YOUR_PROJECT_ID")
                .setApplicationId("YOUR_APPLICATION_ID")
                .setApiKey("YOUR_API_KEY")
                .setStorageBucket("YOUR_STORAGE_BUCKET")
                .build();
        // Analytics runs on its own named Firebase app, separate from the default one
        FirebaseApp.initializeApp(this, options, "Analytics");
        // Looking up "Analytics" must follow initializeApp with the same name, or getInstance
        // finds no such app.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(FirebaseApp.getInstance("Analytics").getApplicationContext());
    }
    public static FirebaseAnalytics getDefaultAnalytics() {
        return mFirebaseAnalytics;
    }
}
