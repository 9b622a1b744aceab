/*
 * A plain mutable rectangle with public fields; each setter returns this, so a rect can be built
 * in one expression, as EffectEditor and ZoomHelper do.
 */
package com.mirino.editor;

/**
 * A rectangle as x, y, width and height, with chained setters.
 */
public class ERect {
    public int x;
    public int y;
    public int w;
    public int h;

    public ERect setX(int x) {
        this.x = x;
        return this;
    }

    public ERect setY(int y) {
        this.y = y;
        return this;
    }

    public ERect setW(int w) {
        this.w = w;
        return this;
    }

    public ERect setH(int h) {
        this.h = h;
        return this;
    }
}
