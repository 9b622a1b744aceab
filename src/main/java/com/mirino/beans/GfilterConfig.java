/*
 * Raw integer colour settings; the defaults map to factors of 1.0, or 0.0 for brightness, in
 * GfilterCfgNew.
 */
package com.mirino.beans;

public class GfilterConfig {

    public int red=100;
    public int green=100;
    public int blue=100;
    public int brightness=50;
    public int contrast=25;
    public int saturation=50;

}
