/*
 * Groups one event's effects: an ordered list of active IDs and a map of candidate Effects keyed
 * by ID.
 */
package com.mirino.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EffectWrapper {
    public int Duration;
    public List<String>activeList=new ArrayList<>();
    public Map<String,/*Id*/Effect>candidateMap=new LinkedHashMap<>();

    /**
     * Candidates are written as their ID keys only, so Effect fields such as ResUrl are not saved.
     */
    public Map<String,Object>toJsonMap(){
        Map<String,Object>rtnMap=new LinkedHashMap<>();
        rtnMap.put("Active",activeList);
        rtnMap.put("Candidate",candidateMap.keySet());
        return rtnMap;
    }
}
