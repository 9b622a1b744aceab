/*
 * Scales effect rects from the 720-high reference to the screen by height alone, so the same
 * factor applies to x, y, width and height.
 */
package com.mirino.editor;

import com.mirino.utils.EGlobal;

/**
 * Maps an effect's rect, given against a screen EGlobal.IMAGE_HEIGHT_BASE (720) pixels high, to
 * screen pixels. EffectOverlay.getStdROI maps back the same way.
 */
public class ZoomHelper {
    private final int mScreenHeight;

    public ZoomHelper(int screenWidth, int screenHeight) {
        mScreenHeight = screenHeight;
    }

    /**
     * A width or height of 0 takes the image's own size. For example, on a 1080-high screen the
     * rect (100, 50, 0, 0) of a 200x100 image gives (150, 75, 300, 150).
     */
    public ERect toTargetRect(ERect rect, int origW, int origH) {
        int w = rect.w == 0 ? origW : rect.w;
        int h = rect.h == 0 ? origH : rect.h;
        return new ERect().setX(scale(rect.x)).setY(scale(rect.y)).setW(scale(w)).setH(scale(h));
    }

    private int scale(int v) {
        // Multiplies before dividing so integer rounding happens once: 100 on a 1080 screen gives
        // 108000 / 720 = 150.
        return v * mScreenHeight / EGlobal.IMAGE_HEIGHT_BASE;
    }
}
