/*
 * Plays a GIF through GifFileDecoder, copying each decoded frame's pixels into one ARGB_8888
 * bitmap sized to the GIF. setResFile opens the decoder and checks for a first frame. resetFrame
 * calls the decoder's start again for each pass, and stop also stops the decoder.
 */
package com.mirino.players;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mirino.decoders.GifFileDecoder;
import com.mirino.effectplayer.EffectOverlay;
import com.mirino.utils.ELog;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;

/**
 * GIF file player
 */
public class ImageGifPlayer extends ImageFramePlayer {
    private static final ELog eLog = new ELog(ImageGifPlayer.class);

    private GifFileDecoder mDecoder;
    private Bitmap mBitmap;

    public ImageGifPlayer(Context context, EffectOverlay overlay, EffectPlayerCallback callback) {
        super(context, overlay, callback);
    }

    @Override
    public boolean setResFile(File file) {
        mDecoder = new GifFileDecoder(file);

        try {
            mDecoder.start();

            if (mDecoder.hasFrame()) {
                // EffectImagePlayer calls updateEffect before setResFile, so the effect's
                // FrameInterval is already set here. The decoder's delay is used only when that
                // value is zero or negative.
                if (mInterval <= 0) {
                    mInterval = mDecoder.getDelay();
                }

                mOrigW = mDecoder.getWidth();
                mOrigH = mDecoder.getHeight();
                mBitmap = Bitmap.createBitmap(mOrigW, mOrigH, Bitmap.Config.ARGB_8888);
                return true;
            }
        } catch (IOException e) {
            eLog.e(e);
        }

        // Clearing both makes hasNext false and nextFrame return null, so a file that fails shows
        // nothing.
        mBitmap = null;
        mDecoder = null;

        return false;
    }

    @Override
    protected void resetFrame() {
        if (mDecoder == null) return;

        try {
            mDecoder.start();
        } catch (IOException e) {
            eLog.e(e);
            mEpCallback.onImagePlayError();
        }
    }

    @Override
    protected boolean hasNext() {
        if (mDecoder == null) return false;
        return mDecoder.hasFrame();
    }

    @Override
    protected Drawable nextFrame() {
        if (mDecoder == null || mBitmap == null) return null;

        try {
            int[] buffer = mDecoder.readFrame();
            if (buffer == null || buffer.length == 0) {
                // An empty read shows the bitmap again unchanged, keeping its previous frame.
                return new BitmapDrawable(null, mBitmap);
            }

            if (mInterval <= 0) {
                mInterval = mDecoder.getDelay();
            }

            // Every frame overwrites the same bitmap, and each returned drawable wraps that shared
            // bitmap.
            mBitmap.copyPixelsFromBuffer(IntBuffer.wrap(buffer));
            return new BitmapDrawable(null, mBitmap);
        } catch (IOException e) {
            eLog.e(e);
        }
        return null;
    }

    @Override
    public void stop(boolean isLoop) {
        super.stop(isLoop);
        if (mDecoder == null) return;
        mDecoder.stop();
    }
}
