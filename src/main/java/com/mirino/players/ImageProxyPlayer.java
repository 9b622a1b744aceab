/*
 * Places an image effect on the overlay. updateEffect stores the effect's image rectangle and
 * resets the source size to -1. setResFile is abstract, so the width and height stay -1 until a
 * subclass fills them in. prepareView then maps the rectangle through a ZoomHelper sized to the
 * overlay and hands the result to the overlay.
 */
package com.mirino.players;

import android.content.Context;

import com.mirino.beans.Effect;
import com.mirino.editor.ERect;
import com.mirino.editor.ZoomHelper;
import com.mirino.effectplayer.EffectOverlay;

import java.io.File;

public abstract class ImageProxyPlayer implements PlayerInterface {
    protected Context mContext;
    protected EffectPlayerCallback mEpCallback;
    protected EffectOverlay mOverlay;
    protected ZoomHelper mZoomHelper;
    protected ERect mRect = new ERect();
    protected int mOrigW;
    protected int mOrigH;

    public ImageProxyPlayer(Context context, EffectOverlay overlay, EffectPlayerCallback epCallback) {
        this.mContext = context;
        this.mOverlay = overlay;
        this.mEpCallback = epCallback;
        this.mZoomHelper = new ZoomHelper(mOverlay.getWidth(), mOverlay.getHeight());
    }

    /**
     * results true if updated
     * */
    @Override
    public boolean updateEffect(Effect fx) {
        mRect.setX(fx.ImageX).setY(fx.ImageY).setW(fx.ImageWidth).setH(fx.ImageHeight);
        // The source size is unknown until a file is loaded, so -1 marks it unset.
        mOrigW = -1;
        mOrigH = -1;

        return true;
    }

    public int getInterval() {
        return -1;
    }

    public void updateInterval(int interval) {

    }

    public abstract boolean setResFile(File file);

    public void prepareView() {
        ERect rect = mZoomHelper.toTargetRect(mRect, mOrigW, mOrigH);
        mOverlay.updateROIParams(rect);
    }
}
