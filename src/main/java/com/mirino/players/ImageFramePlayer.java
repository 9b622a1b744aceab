/*
 * Base for image players that show a sequence of drawables in one ImageView, scheduling each next
 * frame on the main thread. Subclasses supply the frames through resetFrame, hasNext and
 * nextFrame. start rewinds and shows the first frame at once, and each frame posts the next after
 * the interval until hasNext is false and the finish callback fires. stop clears the running flag
 * and removes the pending post.
 */
package com.mirino.players;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.mirino.beans.Effect;
import com.mirino.effectplayer.EffectOverlay;
import com.mirino.utils.ELog;

/**
 * Base class for frame-based image player
 */
public abstract class ImageFramePlayer extends ImageProxyPlayer {
    private static final ELog eLog = new ELog(ImageFramePlayer.class);

    /**
     * The frame period in milliseconds, read from the effect; subclasses may replace a value that
     * is zero or negative.
     */
    protected int mInterval;
    protected boolean mIsRunning;

    private ImageView mImgView;
    private UpdateFrameTask mUpdateTask;

    private Handler mMainHandler;

    public ImageFramePlayer(Context context, EffectOverlay overlay, EffectPlayerCallback callback) {
        super(context, overlay, callback);

        mImgView = new ImageView(context);
        mImgView.setScaleType(ImageView.ScaleType.FIT_XY);

        mMainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public boolean updateEffect(Effect effect) {
        if (!super.updateEffect(effect)) {
            return false;
        }

        mInterval = effect.FrameInterval;
        mUpdateTask = new UpdateFrameTask();

        return true;
    }

    @Override
    public boolean isPlaying() {
        // True from updateEffect until stop, whether or not a frame is currently scheduled.
        return mUpdateTask != null;
    }

    @Override
    public void start(boolean isLoop) {
        resetFrame();
        mIsRunning = true;

        updateFrame();
    }

    @Override
    public void stop(boolean isLoop) {
        synchronized (this) {
            mIsRunning = false;

            mMainHandler.removeCallbacks(mUpdateTask);
            mUpdateTask = null;
        }
    }

    @Override
    public void updateInterval(int interval) {
        mInterval = interval;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }

    @Override
    public void prepareView() {
        super.prepareView();
        mOverlay.updateView(mImgView);
    }

    @Override
    public void destroy() {
    }

    protected abstract void resetFrame();

    protected abstract boolean hasNext();

    protected abstract Drawable nextFrame();

    private void updateFrame() {
        if (!hasNext()) {
            // 播放结束了
            mEpCallback.onImagePlayFinished();
            return;
        }

        long startTime = System.currentTimeMillis();
        Drawable drawable = null;
        // Reads the frame under the lock that stop takes, so no frame is read once stop has
        // cleared the running flag.
        synchronized (this) {
            if (mIsRunning) {
                drawable = nextFrame();
            }
        }

        if (drawable != null) {
            mImgView.setImageDrawable(drawable);

            long endTime = System.currentTimeMillis();
            // The delay subtracts the time spent decoding, with a floor of 1 ms. With an interval
            // of 40, 15 ms of work posts the next frame after 25 ms, and 50 ms of work posts it
            // after 1 ms.
            long delay = 1;
            if (mInterval > (endTime - startTime)) {
                delay = mInterval - (endTime - startTime);
            }

            if (mIsRunning) {
                mMainHandler.postDelayed(mUpdateTask, delay);
            }
        } else {
            mEpCallback.onImagePlayError();
        }
    }

    class UpdateFrameTask implements Runnable {
        @Override
        public void run() {
            updateFrame(); // update frame animation
        }
    }
}
