/*
 * Events that image and audio players report back to their owner.
 */
package com.mirino.players;

public interface EffectPlayerCallback {
    void onImagePlayFinished();
    void onImagePlayError();

    void onAudioPlayFinished();
    void onAudioPlayError();
}
