/*
 * A singleton that reports an effect_triggered event two ways: as a CsAnalyticsTask started on its
 * CustomTaskExecutor, and as a Firebase event. saveRecentGame logs only a Firebase event naming
 * the current package.
 */
package com.mirino.effectplayer;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirino.beans.Effect;
import com.mirino.tasks.CsAnalyticsTask;
import com.mirino.tasks.CustomTaskExecutor;
import com.mirino.utils.EGlobal;

/**
 * Reports played effects to the analytics host and, with the recent game, to the application's
 * Firebase analytics.
 */
public class AnalyticsManager {
    private static final AnalyticsManager sAnalyticsManager = new AnalyticsManager();

    private final CustomTaskExecutor mExecutor = new CustomTaskExecutor(1);

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return sAnalyticsManager;
    }

    /**
     * The event name of the effect is its category. The mod title and category id are not known
     * here and go out empty.
     */
    public void sendAnalyticsEvent(Effect effect) {
        // The mod id is read once so both reports carry the same value.
        String modId = EGlobal.getInstance().getModId();
        mExecutor.start(new CsAnalyticsTask("effect_triggered", effect.ID, modId, "",
                effect.EventName, "", effect.Name));

        // The Firebase copy carries the same id, name, category and mod id as the task.
        Bundle params = new Bundle();
        params.putString("effect_id", effect.ID);
        params.putString("effect_name", effect.Name);
        params.putString("effect_category", effect.EventName);
        params.putString("mod_id", modId);
        logEvent("effect_triggered", params);
    }

    public void saveRecentGame() {
        Bundle params = new Bundle();
        params.putString("package_name", EGlobal.getInstance().getCurrentPackage());
        logEvent("recent_game", params);
    }

    private void logEvent(String name, Bundle params) {
        // When no Firebase analytics instance is available, the event is dropped without error.
        FirebaseAnalytics analytics = CSApplication.getDefaultAnalytics();
        if (analytics != null) {
            analytics.logEvent(name, params);
        }
    }
}
