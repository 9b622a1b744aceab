/*
 * Coordinates one image player and one audio player for an effect and acts as their callback,
 * turning finish and error events into loops, stops and listener notifications. play checks that
 * overlays may be shown, reports the effect to analytics, stops and re-enables both players, then
 * configures and starts them. The enabled flags decide which players take part, and updateEffect
 * disables whichever part the effect lacks or cannot load. The image player drives looping when
 * the effect has an image; audio drives it only for audio-only effects.
 */
package com.mirino.players;

import android.content.Context;
import android.text.TextUtils;

import com.mirino.beans.Effect;
import com.mirino.effectplayer.AnalyticsManager;
import com.mirino.effectplayer.EffectOverlay;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;

/**
 * Player to manipulate the image and audio player
 */
public class EffectPlayer implements PlayerInterface, EffectPlayerCallback {
    private static final ELog eLog = new ELog(EffectPlayer.class);

    private Context mContext;
    private EffectOverlay mOverlay;

    private EffectImagePlayer mImagePlayer;
    private EffectAudioPlayer mAudioPlayer;

    private OnPlayListener mPlayListener;

    private Effect mEffect;
    private int mLoopCount = 0;
    private boolean mIsAudioOnly = false;

    public EffectPlayer(Context context, EffectOverlay overlay) {
        mContext = context;
        mOverlay = overlay;

        mImagePlayer = new EffectImagePlayer(context, overlay, this);
        mAudioPlayer = new EffectAudioPlayer(context, this);
    }

    public void setPlayListener(OnPlayListener listener) {
        mPlayListener = listener;
    }

    public void play(Effect effect) {
        play(effect, false);
    }

    public void play(Effect effect, boolean isLoop) {
        if (!EGlobal.canShowOverlays()) {
            eLog.w("cannot show overlays!");
            return;
        }

        eLog.i("Play [%s]", effect.ID);

        // 上报事件
        AnalyticsManager.getInstance().sendAnalyticsEvent(effect);

        mEffect = effect;
        // stop disables both players and reset re-enables them, so updateEffect starts with both
        // enabled and switches off only what this effect cannot use. stop also resets the audio
        // MediaPlayer so it can take a new data source.
        stop(isLoop);
        reset();

        // 初始化播放组件
        if (updateEffect(effect)) {
            start();
        } else {
            eLog.w("Update effect [%s] failed!", effect.Name);
        }
    }

    public String getPlayedEffect() {
        return mEffect != null ? mEffect.ID : "";
    }

    /**
     * Example: image "a.gif" with empty audio plays the image only, while an empty image with a
     * readable audio file is audio-only. An empty image with empty or unloadable audio fails. An
     * image that fails to load fails the whole effect, but failing audio only disables audio when
     * an image is present.
     */
    @Override
    public boolean updateEffect(Effect effect) {
        // 初始化播放组件
        mLoopCount = effect.LoopCount;
        mIsAudioOnly = false;

        if (TextUtils.isEmpty(effect.getImage())) {
            // audio-only
            mIsAudioOnly = true;
            mImagePlayer.setEnabled(false);
        } else if (!mImagePlayer.updateEffect(effect)) {
            return false;
        }

        if (TextUtils.isEmpty(effect.getAudio())) {
            // neither image nor audio
            if (mIsAudioOnly) return false;
            mAudioPlayer.setEnabled(false);
        } else if (!mAudioPlayer.updateEffect(effect)) {
            if (mIsAudioOnly) return false;
            mAudioPlayer.setEnabled(false);
        }

        return true;
    }

    public void start() {
        start(false);
    }

    @Override
    public void start(boolean isLoop) {
        if (mImagePlayer.isEnabled()) {
            mImagePlayer.start(isLoop);
        }
        if (mAudioPlayer.isEnabled()) {
            mAudioPlayer.start(isLoop);
        }

        if (mPlayListener != null) mPlayListener.onPlayStarted(isLoop);
    }

    public void stop() {
        stop(false);
    }

    @Override
    public void stop(boolean isLoop) {
        mImagePlayer.stop(isLoop);
        mImagePlayer.setEnabled(false);
        mAudioPlayer.stop(isLoop);
        mAudioPlayer.setEnabled(false);

        if (mPlayListener != null) mPlayListener.onPlayStopped(isLoop);
    }

    public void reset() {
        mImagePlayer.setEnabled(true);
        mAudioPlayer.setEnabled(true);
    }

    @Override
    public void destroy() {
        mImagePlayer.destroy();
        mAudioPlayer.destroy();
    }

    /**
     * For effects with an image, only the image player counts and the audio state is ignored.
     */
    @Override
    public boolean isPlaying() {
        if (mIsAudioOnly) {
            return mAudioPlayer.isPlaying();
        } else if (mImagePlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    public boolean isLoopForever() {
        // negative means forever
        return mLoopCount < 0;
    }

    /**
     * Taking the lock lets a caller change the count during playback; setting 0 makes the next
     * finished pass stop.
     */
    public void setLoopCount(int count) {
        synchronized (this) {
            mLoopCount = count;
        }
    }

    /**
     * Unlike start, this does not notify onPlayStarted. ImageFramePlayer.start calls resetFrame
     * before showing a frame.
     */
    private void restart(boolean isLoop) {
        if (mImagePlayer.isEnabled()) {
            mImagePlayer.start(isLoop);
        }
        if (mAudioPlayer.isEnabled()) {
            mAudioPlayer.start(isLoop);
        }
    }

    /**
     * Positive counts drop by one per finished pass and stop at zero; negative counts never reach
     * zero and loop forever. Example: LoopCount 3 goes to 2 and 1 and stops after the third pass,
     * while 0 and 1 both play once.
     */
    @Override
    public void onImagePlayFinished() {
        synchronized (this) {
            if (mLoopCount > 0) {
                mLoopCount--;
            }
        }

        // 设置-1表示无限循环
        if (mLoopCount == 0) {
            // 当前播放完成
            stop(false);
        } else {
            // 继续进行下一个循环
            restart(false);

            if (mPlayListener != null) mPlayListener.onLoop();
        }
    }

    @Override
    public void onImagePlayError() {
        eLog.e("onImagePlayError");

        stop();
        mImagePlayer.setEnabled(false);
    }

    /**
     * When the effect has an image this is ignored, because the image finish drives the loops and
     * restart replays the audio.
     */
    @Override
    public void onAudioPlayFinished() {
        if (mIsAudioOnly) {
            // audio only
            synchronized (this) {
                if (mLoopCount > 0) {
                    mLoopCount--;
                }

                // 设置-1表示无限循环
                if (mLoopCount == 0) {
                    // 当前播放完成
                    stop(false);
                } else {
                    // 继续进行下一个循环
                    mAudioPlayer.start(false);

                    if (mPlayListener != null) mPlayListener.onLoop();
                }
            }
        }
    }

    /**
     * Only the audio part is dropped; an image keeps playing.
     */
    @Override
    public void onAudioPlayError() {
        eLog.e("onAudioPlayError");
        mAudioPlayer.setEnabled(false);
    }

    public EffectImagePlayer getImagePlayer() {
        return mImagePlayer;
    }

    public Effect getEffect() {
        return mEffect;
    }

    public interface OnPlayListener {
        void onLoop();

        void onPlayStarted(boolean isLoop);

        void onPlayStopped(boolean isLoop);
    }
}
