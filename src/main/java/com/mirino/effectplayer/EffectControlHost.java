package com.mirino.effectplayer;

/**
 * Interface for effect control of host
 */
public interface EffectControlHost {
    /**
     * Forwards an effect control command with its version and payload to the host.
     */
    void effectControl(int ver, String cmd, String data);
}
