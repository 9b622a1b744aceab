/*
 * Manages the overlay windows drawn over other apps through one WindowManager. A region view and a
 * move-handle image share the mLpROI layout, and alongside them sit a full-screen background
 * image, an edit view and a logo. Region coordinates live in mLpROI: updateROIParams changes them
 * quietly and updateROIView pushes them to the shown windows. Background removal goes through a
 * one-shot flag that setRemoveBg arms and each removeBgView call clears. Screen size is cached and
 * read again only after the display rotation changes.
 */
package com.mirino.effectplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mirino.editor.ERect;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;

/**
 * A class to show or remove ROI or background view
 */
public class EffectOverlay {
    private static final ELog eLog = new ELog(EffectOverlay.class);
    private Context mContext;
    private WindowManager mWindowMgr;
    private ImageView mBgView;
    private View mROIView;
    private View mViewEdit;
    private View mViewLogo;
    private ImageView mImgMove;
    private WindowManager.LayoutParams mLpROI;
    private WindowManager.LayoutParams mLpBg;
    private WindowManager.LayoutParams mLpEdit;
    private WindowManager.LayoutParams mLpLogo;
    private DisplayMetrics mMetrics;
    private float mDensity;
    private int mRotation;
    // When set, the next removeBgView() call also removes the background view
    private boolean mRemoveBg;

    public EffectOverlay(Context context) {
        mContext = context;
        // -1 matches no display rotation, so the first updateMetrics call always reads the
        // metrics.
        mRotation = -1;
        mMetrics = new DisplayMetrics();
        // One move-handle image is made here and reused: enterEdit adds it with the region params
        // and leaveEdit removes it.
        mImgMove = new ImageView(context);
        mImgMove.setScaleType(ImageView.ScaleType.FIT_XY);
        mImgMove.setImageDrawable(context.getDrawable(R.drawable.img_move));
        mRemoveBg = false;
        mViewEdit = null;
        initOverlay();
    }

    /**
     * Every window is anchored at the top-left, so x and y are pixel offsets from that corner.
     * Non-touchable windows let touches fall through to the app below and may extend past the
     * screen edges.
     */
    public void initLayoutParams(WindowManager.LayoutParams lp, boolean bCanTouch) {
        // From Android 8 on, windows over other apps must use the application overlay type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        }
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = 0;
        lp.y = 0;

        if (!bCanTouch) {
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * The region window is non-touchable and the background and edit windows are touchable; the
     * logo params are made later, on the first showCsLogo call.
     */
    private void initOverlay() {
        mWindowMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mLpROI = new WindowManager.LayoutParams();
        initLayoutParams(mLpROI, false);
        mLpBg = new WindowManager.LayoutParams();
        initLayoutParams(mLpBg, true);
        mLpEdit = new WindowManager.LayoutParams();
        initLayoutParams(mLpEdit, true);
        updateMetrics();
        eLog.i("Width:%d, Height:%d, Density:%f", mMetrics.widthPixels, mMetrics.heightPixels, mDensity);
    }

    /**
     * Update screen metrics
     */
    private void updateMetrics() {
        // Metrics are read again only when the rotation differs from the last one seen, so turning
        // the device swaps width and height on the next call.
        int rotation = mWindowMgr.getDefaultDisplay().getRotation();
        if (rotation != mRotation) {
            mRotation = rotation;
            mWindowMgr.getDefaultDisplay().getMetrics(mMetrics);
            mDensity = mContext.getResources().getDisplayMetrics().density;
        }
    }

    public int getWidth() {
        updateMetrics();
        return mMetrics.widthPixels;
    }

    public int getHeight() {
        updateMetrics();
        return mMetrics.heightPixels;
    }

    public void getROI(ERect roi) {
        roi.x = mLpROI.x;
        roi.y = mLpROI.y;
        roi.w = mLpROI.width;
        roi.h = mLpROI.height;
    }

    /**
     * Converts the region from screen pixels to a scale where the screen height equals
     * EGlobal.IMAGE_HEIGHT_BASE, multiplying before the integer division to keep precision. A y of
     * half the screen height becomes half the base. It uses the cached metrics without refreshing
     * them.
     */
    public void getStdROI(ERect roi) {
        roi.x = mLpROI.x * EGlobal.IMAGE_HEIGHT_BASE / mMetrics.heightPixels;
        roi.y = mLpROI.y * EGlobal.IMAGE_HEIGHT_BASE / mMetrics.heightPixels;
        roi.w = mLpROI.width * EGlobal.IMAGE_HEIGHT_BASE / mMetrics.heightPixels;
        roi.h = mLpROI.height * EGlobal.IMAGE_HEIGHT_BASE / mMetrics.heightPixels;
    }

    /**
     * Unlike updateROIParams, nothing is stored when no region view is shown.
     */
    public void updateROIView(ERect roi) {
        if (mROIView == null) {
            return;
        }

        mLpROI.x = roi.x;
        mLpROI.y = roi.y;
        mLpROI.width = roi.w;
        mLpROI.height = roi.h;
        mWindowMgr.updateViewLayout(mROIView, mLpROI);
        
        // While editing, the move handle follows the region.
        if (mViewEdit != null) {
            mWindowMgr.updateViewLayout(mImgMove, mLpROI);
        }
    }

    /**
     * Stores the region without relayout; it takes effect when the region view or the move handle
     * is next added.
     */
    public void updateROIParams(ERect roi) {
        mLpROI.x = roi.x;
        mLpROI.y = roi.y;
        mLpROI.width = roi.w;
        mLpROI.height = roi.h;
    }

    /**
     * The logo view and its non-touchable params are built on the first call and reused after.
     */
    public void showCsLogo() {
        if (mViewLogo == null) {
            mViewLogo = LayoutInflater.from(mContext).inflate(R.layout.cs_logo, null);
            mLpLogo = new WindowManager.LayoutParams();
            initLayoutParams(mLpLogo, false);
        }
        mWindowMgr.addView(mViewLogo, mLpLogo);
    }

    private final View.OnKeyListener mOnBgViewKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Releasing the back key forces the background off; returning false leaves the event
            // for other handlers.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                removeBgView(true);
            }
            return false;
        }
    };

    /**
     * The removal below acts only if the flag was armed, so with the flag clear an existing
     * background view is kept and only its bitmap is replaced. An undecodable file ends the method
     * after that removal.
     */
    public void updateBgView(String path) {
        removeBgView();
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) {
            return;
        }
        if (mBgView == null) {
            mBgView = new ImageView(mContext);
            mBgView.setScaleType(ImageView.ScaleType.FIT_XY);
            mBgView.setOnKeyListener(mOnBgViewKeyListener);
            mWindowMgr.addView(mBgView, mLpBg);
        }
        mBgView.setImageBitmap(bm);
    }

    public void removeBgView() {
        removeBgView(false);
    }

    /**
     * The flag is cleared on every call, so setRemoveBg(true) affects only the next call. For
     * example, after startPlay arms it, the next updateBgView removes the background view and
     * builds a new one.
     */
    public void removeBgView(boolean force) {
        if (force) {
            mRemoveBg = true;
        }
        if (mRemoveBg && mBgView != null) {
            mWindowMgr.removeViewImmediate(mBgView);
            mBgView = null;
        }
        mRemoveBg = false;
    }

    /**
     * The old region view is removed before the new one is added with the current region params;
     * passing null only removes.
     */
    public void updateView(View v) {
        if (mROIView == v) {
            return;
        }

        removeView();
        mROIView = v;
        if (mROIView != null) {
            mWindowMgr.addView(mROIView, mLpROI);
        }
    }

    public void removeView() {
        if (mROIView != null) {
            mWindowMgr.removeViewImmediate(mROIView);
            mROIView = null;
        }
    }

    public void setRemoveBg(boolean flag) {
        mRemoveBg = flag;
    }

    public void enterEdit(View v) {
        eLog.d("enterEdit:" + v);
        if (v == null) {
            eLog.w("Edit view is null!");
            return;
        }

        // Ending an earlier session first keeps the move handle from being added twice.
        if (mViewEdit  != null) {
            leaveEdit();
        }

        mWindowMgr.addView(mImgMove, mLpROI);
        mViewEdit = v;
        mWindowMgr.addView(mViewEdit, mLpEdit);
    }

    public void leaveEdit() {
        if (mViewEdit == null) {
            return;
        }
        mWindowMgr.removeViewImmediate(mViewEdit);
        mViewEdit = null;
        mWindowMgr.removeViewImmediate(mImgMove);
    }

    public boolean isEditing() {
        return mViewEdit != null;
    }

    private int px2dp(int v) {
        return (int)(v / mDensity + 0.5f);
    }
}
