/*
 * Loads a package's events from the user-first events.cfg into a map keyed by event name, along
 * with the file's MetaData block. load adds to the existing map, so reload clears first to drop
 * events gone from the file.
 */
package com.mirino.beans;

import android.text.TextUtils;

import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventCfg {
    private static final ELog eLog=new ELog(EventCfg.class);
/*
    EventCfg:
        Map<String,Event>eventMap;
        MetaData metaData;
 */
    public Map<String,Event> eventMap=new LinkedHashMap<>();
    public MetaData metaData=new MetaData();

    public void clear(){
        eventMap.clear();
        metaData.clear();
    }
    public boolean reload(String pkgName){
        clear();
        return load(pkgName,false);
    }
    /**
     * Returns false for an empty package name, an unusable events.cfg, or a missing "Events" array. An
     * unusable file also gets "1" written to the package's res-init path before returning.
     */
    public boolean load(String pkgName,boolean onlyMetaData){
        if(TextUtils.isEmpty(pkgName))
            return false;
        JsonElement eventEle= EJsonUtil.loadCfgJsonUserFirst("Effects",pkgName,"events.cfg");
        if(eventEle == null || !eventEle.isJsonObject()) {
            EFile.writeToFile(EGlobal.getInstance().getEffectResInitPath(pkgName),"1");
            eLog.e("[%s] for [%s] not usable!","events.cfg",pkgName);
            return false;
        }
        JsonObject eventObj=eventEle.getAsJsonObject();
        // Reads the nested MetaData object; its result is ignored, so a file without valid
        // metadata still loads.
        metaData.load(eventObj);

        // Metadata-only callers get true here even when the Events array is absent.
        if(onlyMetaData)
            return true;

        JsonElement eventArrayEle=eventObj.get("Events");
        if(eventArrayEle==null||!eventArrayEle.isJsonArray()){
            eLog.e("Array [%s] not found!","Events");
            return false;
        }
        Event event;
        for(JsonElement element:eventArrayEle.getAsJsonArray()){
            event=new Event();
            if(!event.load(element))
                continue;
            if(TextUtils.isEmpty(event.Name))
                continue;
            // Entries that are not objects or have an empty Name were skipped above; a repeated
            // name replaces the earlier Event.
            eventMap.put(event.Name,event);
        }

        return true;
    }
}
