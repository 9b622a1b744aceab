/*
 * Holds a configuration's parser version, update timestamp and module ID, read from a MetaData
 * JSON object that may be nested in a larger one. Equality and hashing use only UpdateTimestamp,
 * so two blocks that differ only in version or ModId compare equal.
 */
package com.mirino.beans;

import android.text.TextUtils;

import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MetaData {
    public static final ELog eLog=new ELog(MetaData.class);
/*
    MetaData:
        int ParserVersion;
        String ModId;
        public long UpdateTimestamp;

 */
    public int ParserVersion;
    public long UpdateTimestamp;
    public String ModId;

    public MetaData() {
        clear();
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetaData metaData = (MetaData) o;
        return UpdateTimestamp == metaData.UpdateTimestamp;
    }
    @Override
    public int hashCode() {
        return Objects.hash(UpdateTimestamp);
    }
    /**
     * Clears first, so the current-value defaults below are the cleared ones and a missing key
     * yields 0. A non-empty ModId gets an _m suffix once: abc becomes abc_m, while abc_m stays as
     * it is.
     */
    public boolean load(JsonElement element){
        if(element==null||!element.isJsonObject())
            return false;
        JsonObject jsonObject=element.getAsJsonObject();
        clear();
        ParserVersion=EJsonUtil.load(jsonObject,"ParserVersion",ParserVersion);
        UpdateTimestamp=EJsonUtil.load(jsonObject,"UpdateTimestamp",UpdateTimestamp);
        ModId=EJsonUtil.load(jsonObject,"ModId","");
        if(!TextUtils.isEmpty(ModId))
            if(!ModId.endsWith("_m"))
                ModId+="_m";
        return true;
    }
    /**
     * Looks up the nested MetaData key, logging and returning false when it is missing or not an
     * object.
     */
    public boolean load(JsonObject jsonObject){
        if(jsonObject==null)
            return false;
        JsonElement e=jsonObject.get("MetaData");
        if(e==null||!e.isJsonObject()){
            eLog.e("Invalid object [%s]","MetaData");
            return false;
        }
        return load(e);
    }
    /**
     * Same as the overload above, but reads the metaData key instead when isMetaDataLowCase is
     * true.
     */
    public boolean load(JsonObject jsonObject,boolean isMetaDataLowCase){
        if(jsonObject==null)
            return false;
        JsonElement e=isMetaDataLowCase?jsonObject.get("metaData"):jsonObject.get("MetaData");
        if(e==null||!e.isJsonObject()){
            eLog.e("Invalid object [%s]","MetaData");
            return false;
        }
        return load(e);
    }
    public void clear(){
        ParserVersion=0;
        UpdateTimestamp=0;
        ModId="";
    }
    /**
     * UpdateTimestamp is not written, so saving and then reloading gives 0 for it.
     */
    public Map<String,Object> toJsonMap(){
        Map<String,Object>rtnMap=new LinkedHashMap<>();
        rtnMap.put("ParserVersion",ParserVersion);
        rtnMap.put("ModId",ModId);
        return rtnMap;
    }
}
