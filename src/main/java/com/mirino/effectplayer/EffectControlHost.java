package com.mirino.effectplayer;

/**
 * Interface for effect control of host
 */
public interface EffectControlHost {
    /**
     * Forwards an effect control command with its code, name and data to the host.
     */
    void effectControl(int code, String name, String data);
}
