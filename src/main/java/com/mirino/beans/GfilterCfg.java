/*
 * Holds a colour filter setup: MetaData, a list of UI entries, and the selected filter index with
 * six integer colour settings. load walks the top-level keys in file order and sends MetaData, UI
 * and SELECT to their own parsers. The accessors turn the stored integers into scale factors, and
 * toParamsString joins the index and those factors into one space-separated string. toJsonMap
 * writes metadata and UI entries but not the selected index or colour settings.
 */
package com.mirino.beans;

import com.mirino.utils.EJsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class GfilterCfg {

    public MetaData metaData=new MetaData();
    /**
     * Never cleared in this class; each loadUI call appends to it.
     */
    public List<GfilterUI>mUiList=new ArrayList<>();
    public int Index =0;
    public int Red =100;
    public int Green=100;
    public int Blue=100;
    public int Brightness=50;
    public int Contrast=25;
    public int Saturation=50;


    /**
     * Percent to factor: 100 gives 1.0 and 50 gives 0.5.
     */
    public float red(){
        return Red/100f;
    }
    public float green(){
        return Green/100f;
    }
    public float blue(){
        return Blue/100f;
    }
    /**
     * Centred on the default: 50 gives 0.0, 100 gives 1.0 and 0 gives -1.0.
     */
    public float brightness(){
        return (Brightness-50)/50f;
    }
    /**
     * The default 25 gives 1.0; 50 gives 2.0.
     */
    public float contrast(){
        return Contrast/25f;
    }
    /**
     * The default 50 gives 1.0; 0 gives 0.0.
     */
    public float saturation(){
        return Saturation/50f;
    }

    public boolean load(JsonElement element){
        if(element==null||!element.isJsonObject())
            return false;
        return load(element.getAsJsonObject(),false);
    }
    /**
     * Keys are handled in file order, so with onlyMeta true any UI or SELECT keys placed before
     * MetaData are still applied. A UI value that is not an array returns false at once and leaves
     * later keys unread; unknown keys are ignored.
     */
    public boolean load(JsonObject jsonObject,boolean onlyMeta){
        if(jsonObject==null)
            return false;
        for(Map.Entry<String, JsonElement> entry:jsonObject.entrySet()){
            String key=entry.getKey();
            JsonElement ele=entry.getValue();
            if(key.equals("MetaData")){
                metaData.load(ele);
                if(onlyMeta)
                    return true;
            }else if(key.equals("UI")){
                if(!loadUI(ele))
                    return false;
            }else if(key.equals("SELECT")){
                loadFilterParams(ele);
            }
        }
        return true;
    }
    /**
     * A missing Config object leaves the colour fields unchanged, while an absent Index resets it
     * to 0.
     */
    private void loadFilterParams(JsonElement element) {
        if(element==null||!element.isJsonObject())
            return;

        JsonObject jsonObject=element.getAsJsonObject();
        Index =EJsonUtil.load(jsonObject,"Index",0);
        JsonElement configEle=jsonObject.get("Config");
        if(configEle!=null&&configEle.isJsonObject()){
            JsonObject configObj=configEle.getAsJsonObject();
            Red =EJsonUtil.load(configObj,"red",100);
            Green=EJsonUtil.load(configObj,"green",100);
            Blue=EJsonUtil.load(configObj,"blue",100);
            Brightness=EJsonUtil.load(configObj,"brightness",50);
            Contrast=EJsonUtil.load(configObj,"contrast",25);
            Saturation=EJsonUtil.load(configObj,"saturation",50);
        }
    }
    /**
     * Every element yields an entry, even one whose load fails, which then keeps GfilterUI
     * defaults such as Index -1.
     */
    public boolean loadUI(JsonElement element){
        if(element==null||!element.isJsonArray())
            return false;
        GfilterUI ui;
        for(JsonElement e:element.getAsJsonArray()){
            ui=new GfilterUI();
            ui.load(e);
            mUiList.add(ui);
        }
        return true;
    }

    /**
     * Nine values in fixed order: index, 0.0, red, green, blue, brightness, contrast, saturation,
     * 0.0. With all defaults this gives 0 0.0 1.0 1.0 1.0 0.0 1.0 1.0 0.0.
     */
    public String toParamsString(){
        StringJoiner sj=new StringJoiner(" ");
        sj.add(String.valueOf(Index));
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

    public Map<String,Object> toJsonMap(){
        Map<String,Object>rtnMap=new LinkedHashMap<>();
        rtnMap.put("MetaData",metaData.toJsonMap());
        List<Object>typeLst=new ArrayList<>();
        Map<String,Object>typeSubMap=new LinkedHashMap<>();
        typeSubMap.put("Name","");
        typeLst.add(typeSubMap);
        rtnMap.put("Type",typeLst);
        List<Object>uiMapLst=new ArrayList<>();
        for(GfilterUI ui:mUiList){
            uiMapLst.add(ui.toJsonMap());
        }
        rtnMap.put("UI",uiMapLst);
        return rtnMap;
    }
}
