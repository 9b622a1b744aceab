/*
 * Flat form of a filter selection whose raw settings sit in a GfilterConfig; its accessors scale
 * them the same way GfilterCfg does, e.g. brightness 100 gives 1.0 and contrast 25 gives 1.0.
 */
package com.mirino.beans;

import java.util.StringJoiner;

public class GfilterCfgNew {
    public String id;
    public String name;
    public long updateTimestamp;
    public String packageName;
    public String filterId;
    public int index;
    public GfilterConfig config=new GfilterConfig();

    public float red(){
        return config.red/100f;
    }
    public float green(){
        return config.green/100f;
    }
    public float blue(){
        return config.blue/100f;
    }
    public float brightness(){
        return (config.brightness-50)/50f;
    }
    public float contrast(){
        return config.contrast/25f;
    }
    public float saturation(){
        return config.saturation/50f;
    }

    /**
     * Same nine-value layout as GfilterCfg: index, 0.0, the six factors, then 0.0.
     */
    public String toParamsString(){
        StringJoiner sj=new StringJoiner(" ");
        sj.add(String.valueOf(index));
        sj.add(String.valueOf(0f));
        sj.add(String.valueOf(red()));
        sj.add(String.valueOf(green()));
        sj.add(String.valueOf(blue()));
        sj.add(String.valueOf(brightness()));
        sj.add(String.valueOf(contrast()));
        sj.add(String.valueOf(saturation()));
        sj.add(String.valueOf(0f));

        return sj.toString();
    }

}
