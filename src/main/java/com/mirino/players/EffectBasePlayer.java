package com.mirino.players;

/**
 * Base class for player with enabled state
 */
public abstract class EffectBasePlayer implements PlayerInterface {
    /**
     * Players start enabled. EffectPlayer disables one so that start and restart skip it.
     */
    private boolean mEnabled = true;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }
}
