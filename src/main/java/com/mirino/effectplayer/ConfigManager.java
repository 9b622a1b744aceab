/*
 * A singleton that loads two config files for a package and joins them: each event from events.cfg
 * takes the effect list and candidates that effects.cfg keeps under its name. Lookups by event
 * name or effect id run under the same lock as reload, so a lookup never sees a half-finished
 * reload.
 */
package com.mirino.effectplayer;

import android.text.TextUtils;

import com.mirino.beans.EEWrapper;
import com.mirino.beans.Effect;
import com.mirino.beans.EffectCfg;
import com.mirino.beans.EffectWrapper;
import com.mirino.beans.Event;
import com.mirino.beans.EventCfg;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;

import java.util.Random;

/**
 * Process-wide holder of the current game's events and their effects. It is reloaded from the
 * main thread and from task threads, so every access is synchronized.
 */
public class ConfigManager {
    private static final ELog eLog = new ELog(ConfigManager.class);
    private static final ConfigManager sConfigManager = new ConfigManager();

    private final EventCfg mEventCfg = new EventCfg();
    private final EffectCfg mEffectCfg = new EffectCfg();
    private final Random mRandom = new Random();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return sConfigManager;
    }

    public void reload() {
        reload(EGlobal.getInstance().getCurrentPackage());
    }

    /**
     * Loads the package's events.cfg and effects.cfg, then hands each event the active list and
     * candidates that effects.cfg holds under the same name.
     */
    public synchronized void reload(String pkg) {
        mEventCfg.reload(pkg);
        mEffectCfg.reload(pkg);
        for (Event event : mEventCfg.eventMap.values()) {
            // Events with no entry in effects.cfg are not given a map here.
            EffectWrapper wrapper = mEffectCfg.wrapperMap.get(event.Name);
            if (wrapper != null) {
                event.setEffectMap(wrapper.activeList, wrapper.candidateMap);
            }
        }
        eLog.i("Loaded [%d] events for [%s]", mEventCfg.eventMap.size(), pkg);
    }

    /**
     * Picks one of the event's active effects at random. The wrapper's effect is null when the
     * event is unknown or has no active effect.
     */
    public synchronized EEWrapper selectRandomEffectByEvent(String eventName) {
        EEWrapper ret = new EEWrapper();
        Event event = TextUtils.isEmpty(eventName) ? null : mEventCfg.eventMap.get(eventName);
        if (event == null || event.activeList.isEmpty()) {
            return ret;
        }
        ret.event = event;
        // The active list holds candidate ids: with three active entries, nextInt(3) picks index
        // 0, 1 or 2, and that id is looked up in candidateMap, which yields null if the id has no
        // candidate.
        ret.effect = event.candidateMap.get(event.activeList.get(mRandom.nextInt(event.activeList.size())));
        return ret;
    }

    /**
     * Finds the candidate with that id in any event. The wrapper's effect is null when none has it.
     */
    public synchronized EEWrapper findEffectByID(String id) {
        EEWrapper ret = new EEWrapper();
        if (TextUtils.isEmpty(id)) {
            return ret;
        }
        // Events are searched in the map's iteration order and the first that has the id wins, so
        // an id held by two events returns whichever comes first.
        for (Event event : mEventCfg.eventMap.values()) {
            Effect effect = event.candidateMap.get(id);
            if (effect != null) {
                ret.event = event;
                ret.effect = effect;
                break;
            }
        }
        return ret;
    }
}
