/*
 * Plays an animated WebP frame by frame. setResFile decodes the file into a FrameSequence, records
 * its size, and creates a decoding state plus one ARGB_8888 bitmap of that size. nextFrame then
 * renders each successive frame into that same bitmap until the frame count runs out. resetFrame
 * rewinds to frame 0, and finalize releases the decoding state.
 */
package com.mirino.players;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.rastermill.FrameSequence;

import com.mirino.effectplayer.EffectOverlay;
import com.mirino.utils.EFileInputStream;

import java.io.File;
import java.io.IOException;

public class ImageWebpPlayer extends ImageFramePlayer {

    private FrameSequence mFrameSequence = null;
    private FrameSequence.State mFrameState = null;
    private int mIndex = 0;
    private Bitmap mBitmap;

    public ImageWebpPlayer(Context context, EffectOverlay overlay, EffectPlayerCallback epCallback) {
        super(context, overlay, epCallback);
    }

    @Override
    protected void resetFrame() {
        mIndex = 0;
    }

    @Override
    protected boolean hasNext() {
        return mIndex < mFrameSequence.getFrameCount();
    }

    @Override
    protected Drawable nextFrame() {
        // Returns null both before a file is loaded and after the last frame, so resetFrame must
        // run before playing again.
        if (mFrameSequence == null || mFrameState == null || mIndex >= mFrameSequence.getFrameCount()) {
            return null;
        }
        // Every frame reuses mBitmap, so an earlier drawable ends up showing the newest frame. The
        // index before this one is passed as the previous frame, which is -1 for frame 0.
        int frame = mIndex++;
        mFrameState.getFrame(frame, mBitmap, frame-1);
        return new BitmapDrawable(null, mBitmap);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mFrameState != null) {
                mFrameState.destroy();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public boolean setResFile(File file) {
        try {
            EFileInputStream in = new EFileInputStream(file);
            mFrameSequence = FrameSequence.decodeStream(in);
            in.close();
            // A file that isn't a WebP decodes to null.
            if (mFrameSequence == null) {
                return false;
            }
            // A sequence with zero frames counts as a failure and leaves the size unset.
            if (mFrameSequence.getFrameCount() > 0) {
                mOrigW = mFrameSequence.getWidth();
                mOrigH = mFrameSequence.getHeight();
                mFrameState = mFrameSequence.createState();
                mBitmap = Bitmap.createBitmap(mOrigW, mOrigH, Bitmap.Config.ARGB_8888);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
