/*
 * Describes one filter entry for the UI, with id, name, icon path, adjustable flag and index, read
 * from and written back to JSON.
 */
package com.mirino.beans;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GfilterUI {
    public String Id="";
    public String Name="";
    public int Adjustable=0;
    public String Icon="";
    public String IconUrl="";
    public int Index=-1;

    public boolean load(JsonElement element){
        if(element==null||!element.isJsonObject())
            return false;
        return load(element.getAsJsonObject());
    }
    /**
     * Each key falls back to the field's current value, so missing keys keep earlier data; IconUrl
     * is not read.
     */
    public boolean load(JsonObject jsonObject){
        if(jsonObject==null)
            return false;
        Id= EJsonUtil.load(jsonObject,"Id",Id);
        Name=EJsonUtil.load(jsonObject,"Name",Name);
        Adjustable=EJsonUtil.load(jsonObject,"Adjustable",Adjustable);
        Icon=EJsonUtil.load(jsonObject,"Icon",Icon);
        Index=EJsonUtil.load(jsonObject,"Index",Index);
        return true;
    }
    /**
     * Stores the icon as a path relative to the gfilter root under an Icon folder; getIconPath
     * resolves it back against that root.
     */
    public void setIcon(String fileName){
        Icon=new EPath("Icon").append(fileName).toString();
    }
    public EPath getIconPath(){
        return EGlobal.getGfilterRoot().append(Icon);
    }

    /**
     * Id and IconUrl are not written.
     */
    public Map<String,Object> toJsonMap(){
        Map<String,Object>rtnMap=new LinkedHashMap<>();
        rtnMap.put("Name",Name);
        rtnMap.put("Adjustable",Adjustable);
        rtnMap.put("Icon",Icon);
        rtnMap.put("Index",Index);
        return rtnMap;
    }
}
