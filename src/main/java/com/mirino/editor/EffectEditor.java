/*
 * Lets the user drag the playing effect's window. getView supplies a touchable view, and onTouch
 * moves the window by the finger's travel since it went down, measured from the rect read at that
 * moment. saveEdit then copies the window's rect and the image player's interval into the effect
 * and saves it; the overlay converts the rect back to the 720 reference.
 */
package com.mirino.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mirino.beans.Effect;
import com.mirino.effectplayer.EffectOverlay;
import com.mirino.players.EffectPlayer;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;

/**
 * Moves the playing effect's window with a finger, and saves where it was left.
 */
public class EffectEditor {
    private static final ELog eLog = new ELog(EffectEditor.class);

    private final EffectOverlay mOverlay;
    private final EffectPlayer mPlayer;
    private final View mView;
    // The window's rect when the finger went down, and where the finger went down
    private final ERect mRect = new ERect();
    private float mDownX;
    private float mDownY;

    public EffectEditor(Context context, EffectOverlay overlay, EffectPlayer player) {
        mOverlay = overlay;
        mPlayer = player;
        mView = new View(context);
        mView.setOnTouchListener(this::onTouch);
    }

    /**
     * The touchable view laid over the screen while editing.
     */
    public View getView() {
        return mView;
    }

    /**
     * Starts from the window's current rect.
     */
    public void refresh() {
        mOverlay.getROI(mRect);
    }

    private boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Re-reading the rect on each down makes every drag start from where the window is
            // now, including after an earlier drag.
            refresh();
            mDownX = event.getRawX();
            mDownY = event.getRawY();
            return true;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Raw screen coordinates give the finger's travel: with down at x 500 and a move or up
            // at 650, x grows by 150 from the rect read on down, while width and height stay the
            // same.
            ERect rect = new ERect().setW(mRect.w).setH(mRect.h)
                    .setX(mRect.x + (int) (event.getRawX() - mDownX))
                    .setY(mRect.y + (int) (event.getRawY() - mDownY));
            mOverlay.updateROIView(rect);
            return true;
        default:
            return false;
        }
    }

    /**
     * Writes the window's rect, in the 720 reference, and the frame interval into the played
     * effect, and saves its description for the current package.
     */
    public void saveEdit() {
        Effect effect = mPlayer.getEffect();
        if (effect == null || !mPlayer.isPlaying()) {
            eLog.w("Nothing playing to save!");
            return;
        }

        ERect rect = new ERect();
        mOverlay.getStdROI(rect);
        effect.ImageX = rect.x;
        effect.ImageY = rect.y;
        effect.ImageWidth = rect.w;
        effect.ImageHeight = rect.h;
        int interval = mPlayer.getImagePlayer().getInterval();
        // A zero or negative interval leaves the effect's stored frame interval as it was.
        if (interval > 0) {
            effect.FrameInterval = interval;
        }
        effect.save(EGlobal.getInstance().getCurrentPackage(), true);
    }
}
