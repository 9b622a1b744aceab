/*
 * Chooses and drives one image sub-player per effect: a frame player for a directory, a GIF player
 * or a WebP player, picked by the image path. updateEffect builds the sub-player, then runs its
 * updateEffect, setResFile and prepareView in that order, stopping at the first failure. start,
 * interval changes and isPlaying are passed on to that sub-player. stop removes the overlay view
 * and drops the sub-player, so the next effect gets a fresh one.
 */
package com.mirino.players;

import android.content.Context;

import com.mirino.beans.Effect;
import com.mirino.effectplayer.EffectOverlay;
import com.mirino.utils.ELog;

import java.io.File;
import java.util.Locale;

/**
 * Player to manipulate the different image player
 */
public class EffectImagePlayer extends EffectBasePlayer {
    private static final ELog eLog = new ELog(EffectImagePlayer.class);

    private Context mContext;
    private EffectOverlay mOverlay;
    private ImageProxyPlayer mImagePlayer;

    private EffectPlayerCallback mEpCallback;

    public EffectImagePlayer(Context context, EffectOverlay overlay, EffectPlayerCallback callback) {
        mContext = context;
        mOverlay = overlay;
        mEpCallback = callback;
    }

    /**
     * Compares the lower-cased name, so "Anim.GIF" matches ".gif".
     */
    private boolean isFileType(File file, String typeName) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(typeName);
    }

    @Override
    public boolean isPlaying() {
        return mImagePlayer != null && mImagePlayer.isPlaying();
    }

    @Override
    public boolean updateEffect(Effect effect) {
        File file = new File(effect.getImage());
        if (!file.exists() || !file.canRead()) {
            eLog.w("Cannot access image:%s", file.getAbsolutePath());
            return false;
        }

        // A directory is taken as a frame sequence whatever it contains; ImageDirPlayer filters
        // the files later.
        if (file.isDirectory()) {
            // directory
            mImagePlayer = new ImageDirPlayer(mContext, mOverlay, mEpCallback);
        } else if (isFileType(file, ".gif")) {
            mImagePlayer = new ImageGifPlayer(mContext, mOverlay, mEpCallback);
        } else if (isFileType(file, ".webp")) {
            mImagePlayer = new ImageWebpPlayer(mContext, mOverlay, mEpCallback);
        } else {
            eLog.w("Unsupported image file:%s", file.getAbsolutePath());
            return false;
        }

        boolean result = mImagePlayer.updateEffect(effect);
        if (result) {
            result = mImagePlayer.setResFile(file);
        }
        if (result) {
            mImagePlayer.prepareView();
        }
        return result;
    }

    @Override
    public void start(boolean isLoop) {
        if (mImagePlayer == null) return;
        mImagePlayer.start(isLoop);
    }

    @Override
    public void stop(boolean isLoop) {
        // The overlay view is removed even when no sub-player exists.
        mOverlay.removeView();

        if (mImagePlayer == null) return;
        mImagePlayer.stop(isLoop);

        // Dropping the sub-player makes isPlaying false and getInterval return -1 until the next
        // updateEffect.
        mImagePlayer = null;
    }

    @Override
    public void destroy() {
    }

    public void updateInterval(int interval) {
        if (mImagePlayer == null) return;
        mImagePlayer.updateInterval(interval);
    }

    public int getInterval() {
        if (mImagePlayer == null) return -1;
        return mImagePlayer.getInterval();
    }
}
