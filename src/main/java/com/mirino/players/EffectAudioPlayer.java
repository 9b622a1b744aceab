/*
 * Plays an effect's audio file through a single reused MediaPlayer on the music stream and reports
 * completion and errors to the owning callback. updateEffect checks the file, picks the volume and
 * sets the data source. start prepares and plays it, and stop resets the player so a new data
 * source can be set. The callbacks feed the loop logic in the owner, which may call start again
 * after a finish.
 */
package com.mirino.players;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.mirino.beans.Effect;
import com.mirino.utils.ELog;

import java.io.File;

public class EffectAudioPlayer extends EffectBasePlayer {
    private ELog eLog = new ELog(EffectAudioPlayer.class);

    private File mResFile; // file object
    private float mVolume;

    private Context mContext;
    private MediaPlayer mMediaPlayer;

    private EffectPlayerCallback mEpCallback;

    // a callback functions for audio playing
    private MediaPlayer.OnPreparedListener mOnPreparedListener = mediaPlayer -> mediaPlayer.start();
    private MediaPlayer.OnErrorListener mOnErrorListener = (mediaPlayer, what, extra) -> {
        eLog.e("onError: what=%d, extra=%d", what, extra);
        mEpCallback.onAudioPlayError();
        // onError没有处理，返回false，然后就会触发onCompletion，停止播放
        return false;
    };
    /**
     * Stops after each completion; start always calls prepare again, so a later replay from the
     * owner still works.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = mediaPlayer -> {
        mediaPlayer.stop();
        mEpCallback.onAudioPlayFinished();
    };
    private MediaPlayer.OnInfoListener mOnInfoListener = (mediaPlayer, what, extra) -> {
        eLog.d("onInfo: what=%d, extra=%d", what, extra);
        return false;
    };

    EffectAudioPlayer(Context context, EffectPlayerCallback callback) {
        mContext = context;
        mEpCallback = callback;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setLooping(false);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public boolean updateEffect(Effect effect) {

        File file = new File(effect.getAudio());
        if (!file.exists() || !file.canRead()) {
            eLog.w("Cannot access audio:%s", file.getAbsolutePath());
            return false;
        }

        if (file.isDirectory()) return false;

        // A volume outside 0 to 1 falls back to full volume: 0.3 is kept, while 1.5 or -1 gives
        // 1.0. start applies the same value to both channels.
        mVolume = 1.0f;
        if (effect.AudioVolume >= 0.0f && effect.AudioVolume <= 1.0f) {
            mVolume = effect.AudioVolume;
        }

        return setResFile(file);
    }

    /**
     * setDataSource is only accepted while the MediaPlayer is idle. stop resets it, and
     * EffectPlayer.play calls stop before updateEffect, so each new effect starts from that state.
     * On failure the owner's audio error handler disables audio.
     */
    private boolean setResFile(File file) {
        try {
            mResFile = file;
            mMediaPlayer.setDataSource(mResFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            eLog.e(e);
            mEpCallback.onAudioPlayError();
        }
        return false;
    }

    @Override
    public void start(boolean immediately) {
        try {
            // Stopping first lets start replay from the beginning. prepare is synchronous and
            // needs a data source that updateEffect has set since the last stop.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            eLog.e(e);
            mEpCallback.onAudioPlayError();
        }
    }

    @Override
    public void stop(boolean immediately) {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // reset clears the data source, so updateEffect must run again before the next start.
            mMediaPlayer.reset();
        } catch (Exception e) {
            eLog.e(e);
            mEpCallback.onAudioPlayError();
        }
    }

    @Override
    public void destroy() {
        try {
            mMediaPlayer.release();
        } catch (Exception e) {
            eLog.e(e);
        }
    }
}
