/*
 * Holds one event from events.cfg: load reads only its Name, and setEffectMap later fills its
 * active list and candidates from another source.
 */
package com.mirino.beans;

import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Event {
    private static final ELog eLog=new ELog(Event.class);
/*
    Event:
        String Name;
        List<String>activeList;
        Map<String,Effect>candidateMap;
 */
    public String Name="";
    public List<String>activeList=new ArrayList<>();
    public Map<String,Effect>candidateMap=new LinkedHashMap<>();

    public boolean load(JsonElement element){
        if(element==null||!element.isJsonObject())
            return false;
        JsonObject jsonObject=element.getAsJsonObject();
        Name=EJsonUtil.load(jsonObject,"Name","");
        return true;
    }
    /**
     * Copies the entries into this event's own collections after clearing them, so later changes
     * to the caller's list or map do not show here; the Effect objects themselves are shared.
     */
    public void setEffectMap(List<String>activeList, Map<String,Effect>candidateMap){
        this.activeList.clear();
        this.activeList.addAll(activeList);
        this.candidateMap.clear();
        this.candidateMap.putAll(candidateMap);
    }
}
