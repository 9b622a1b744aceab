/*
 * Plain data holder with six int fields and two string fields, and no logic.
 */
package com.mirino.beans;

public class ReskinTexSource {
    public int x;

    public int y;

    public int w;

    public int h;

    public int width;

    public int height;

	public String textureCrcSW;

    public String textureCrcHW;
}
