/*
 * Stores a single Enabled flag that can be read from a file, element or object and written back as
 * a one-key JSON object.
 */
package com.mirino.beans;

import com.mirino.utils.EFile;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    /**
     * Starts false, but load sets it to true when the key is missing, so a loaded object with no
     * Enabled entry counts as enabled.
     */
    public boolean Enabled=false;

    /**
     * Returns false when the file yields no JSON object, leaving Enabled unchanged.
     */
    public boolean load(EPath path){
        return load(EJsonUtil.loadCfgJson(path));
    }
    public boolean load(JsonElement element){
        if(element==null||!element.isJsonObject())
            return false;
        return load(element.getAsJsonObject());
    }
    public boolean load(JsonObject jsonObject){
        if(jsonObject==null)
            return false;
        Enabled=EJsonUtil.load(jsonObject,"Enabled",true);
        return true;
    }
    public boolean save(EPath path){
        return EFile.writeToFile(path,EJsonUtil.mapToJsonStr(toJsonMap()));
    }
    public Map<String,Object> toJsonMap(){
        Map<String,Object>rtnMap=new LinkedHashMap<>();
        rtnMap.put("Enabled",Enabled);
        return rtnMap;
    }
}
