/*
 * Holds an effects configuration as an ordered map from event name to an EffectWrapper of active
 * effect IDs and candidate Effects, plus a MetaData block. It is filled from the user-first
 * effects.cfg for a package, from a cloud JSON object, or from a share-data array. The file and
 * cloud paths replace a wrapper per event key, while the share-data path appends into existing
 * wrappers. toJsonMap and save write the map back, and mergeActiveList combines two loads to copy
 * only active lists into an existing file.
 */
package com.mirino.beans;

import android.text.TextUtils;

import com.mirino.utils.EFile;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class EffectCfg {
    public static final ELog eLog = new ELog(EffectCfg.class);

    /*
    EffectWrapper:
        List<String>activeList;
        Map<String, Effect>candidateMap;

    Effect:
        String ID, Name;
        boolean BuiltIn;

    Map<String, EffectWrapper> wrapperMap:
        Key: EventName
     */
    public Map<String,EffectWrapper>wrapperMap=new LinkedHashMap<>();
    public MetaData metaData=new MetaData();
    public boolean mUpdated=false;

    /**
     * Rewrites srcFile so each event also present in the second configuration takes that
     * configuration's active list, keeping the file's candidates and metadata. Returns false on
     * null arguments or when either load fails, otherwise the save result.
     */
    public static boolean mergeActiveList(File srcFile,String newCfgStr){
        if(srcFile==null||newCfgStr==null)
            return false;
        eLog.i("Merge active list into [%s]",srcFile.getAbsolutePath());
        JsonElement oldEle=EJsonUtil.loadCfgJson(srcFile);
        EffectCfg oldCfg=new EffectCfg();
        EffectCfg newCfg=new EffectCfg();
        // Full load with configOnly false, so the candidates survive into the saved file. A null
        // package name skips the per-effect descriptions.
        if(!oldCfg.load(oldEle,null,false,false))
            return false;
        // newCfgStr goes to the overload that takes a package name for the user-first effects.cfg
        // lookup. configOnly true reads only the active lists.
        if(!newCfg.load(newCfgStr,false,true))
            return false;
        // Events found only in the new config are ignored, and events found only in the old file
        // keep their list; e.g. old Tap [a,b] with new Tap [c] becomes Tap [c].
        for(Map.Entry<String,EffectWrapper>entry:oldCfg.wrapperMap.entrySet()){
            EffectWrapper wrapper=entry.getValue();
            EffectWrapper newWrapper=newCfg.wrapperMap.get(entry.getKey());
            if(newWrapper==null)
                continue;
            wrapper.activeList.clear();
            wrapper.activeList.addAll(newWrapper.activeList);
        }
        return oldCfg.save(new EPath(srcFile));
    }

    public EffectCfg() {
    }
    /**
     * Loads never clear on their own, so without this call events missing from a newer file would
     * stay in the map.
     */
    public void clear(){
        wrapperMap.clear();
        metaData.clear();
        mUpdated=false;
    }
    /**
     * Full load: configOnly false reads candidates too, and the package name lets each candidate
     * load its description.
     */
    public boolean reload(String pkgName) {
        clear();
        return load(pkgName,false,false);
    }
    /**
     * Defaults configOnly to true, so only MetaData and active lists are read.
     */
    public boolean load(String pkgName,boolean onlyMetaData){
        return load(pkgName,onlyMetaData,true);
    }
    /**
     * Hands the parsed effects.cfg to the element overload; a missing or non-object file makes
     * that overload return false.
     */
    public boolean load(String pkgName,boolean onlyMetaData,boolean configOnly){
        JsonElement element=EJsonUtil.loadCfgJsonUserFirst("Effects",pkgName,"effects.cfg");
        return load(element,pkgName,onlyMetaData,configOnly);
    }
    /**
     * Every top-level key except MetaData is taken as an event name. Returns false only when the
     * element is not a JSON object; malformed event entries are skipped without error.
     */
    public boolean load(JsonElement element,String pkgName,boolean onlyMetaData,boolean configOnly){
        if(element == null || !element.isJsonObject()) {
            eLog.e("[%s] for [%s] not usable!","effects.cfg",pkgName);
            return false;
        }
        JsonObject jsonObject=element.getAsJsonObject();
        for(Map.Entry<String, JsonElement> entry:jsonObject.entrySet()){
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if(TextUtils.isEmpty(key))
                continue;

            if(key.equals("MetaData")){
                metaData.load(value);
                // Breaking stops the walk, so events placed before MetaData in the file are still
                // loaded but later ones are not.
                if(onlyMetaData)
                    break;
                continue;
            }
            loadForEvent(key,value,pkgName,configOnly);
        }
        return true;
    }
    private void loadForEvent(String eventName,JsonElement element,String pkgName,boolean configOnly){
        if(TextUtils.isEmpty(eventName)||element==null||!element.isJsonObject())
            return;
        JsonObject jsonObject=element.getAsJsonObject();
        EffectWrapper wrapper=new EffectWrapper();
        // Stored before parsing, so an event object with no usable Active or Candidate still gets
        // an empty wrapper, and a repeated event name replaces the earlier one.
        wrapperMap.put(eventName,wrapper);

        JsonElement activeEle=jsonObject.get("Active");
        if(activeEle!=null&&activeEle.isJsonArray()){
            for(JsonElement activeElement:activeEle.getAsJsonArray()){
                // Only non-empty string primitives count as active IDs; numbers, booleans and
                // nested values are dropped.
                if(!activeElement.isJsonPrimitive())
                    continue;
                JsonPrimitive primitive=activeElement.getAsJsonPrimitive();
                String name=primitive.isString()?primitive.getAsString():null;
                if(TextUtils.isEmpty(name))
                    continue;
                wrapper.activeList.add(name);
            }
        }
        if(configOnly)
            return;

        JsonElement candidateEle=jsonObject.get("Candidate");
        if(candidateEle!=null&&candidateEle.isJsonArray()){
            for(JsonElement candidateElement:candidateEle.getAsJsonArray()){
                String id;
                JsonObject cfgObj=null;
                // A candidate is either a bare ID string or an object whose Id and Resource are
                // read; other element types are skipped.
                if(candidateElement.isJsonPrimitive()) {
                    JsonPrimitive primitive = candidateElement.getAsJsonPrimitive();
                    id = primitive.isString() ? primitive.getAsString() : null;
                }else if(candidateElement.isJsonObject()){
                    cfgObj=candidateElement.getAsJsonObject();
                    id=EJsonUtil.load(cfgObj,"Id","");
                }else
                    continue;
                if(TextUtils.isEmpty(id))
                    continue;
                Effect effect=new Effect(id);
                wrapper.candidateMap.put(id,effect);
                if(cfgObj!=null){
                    effect.ResUrl=EJsonUtil.load(cfgObj,"Resource","");
                }
                // Without a package name the Effect holds only its ID and possibly ResUrl.
                if(!TextUtils.isEmpty(pkgName))
                    effect.loadDesc(pkgName);
            }
        }
    }
    /**
     * Takes a cloud response laid out like effects.cfg: MetaData is reloaded and each event key
     * gets a fresh wrapper replacing any existing one. Returns false only for a null object.
     */
    public boolean updateFromCloud(String pkgName,JsonObject jsonObject){
        if(jsonObject==null)
            return false;
        for(Map.Entry<String, JsonElement> entry:jsonObject.entrySet()){
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if(TextUtils.isEmpty(key))
                continue;

            if(key.equals("MetaData")){
                metaData.load(value);
                continue;
            }
            loadForEventCloud(key,value,pkgName);
        }
        return true;
    }

    /**
     * Unlike the file format, cloud Active entries must be objects carrying an Id rather than bare
     * strings; active IDs are not checked against the candidates.
     */
    private void loadForEventCloud(String eventName,JsonElement element,String pkgName){
        if(TextUtils.isEmpty(eventName)||element==null||!element.isJsonObject())
            return;
        EffectWrapper wrapper=new EffectWrapper();
        wrapperMap.put(eventName,wrapper);

        JsonObject jsonObject=element.getAsJsonObject();

        JsonElement candidateEle=jsonObject.get("Candidate");
        if(candidateEle!=null&&candidateEle.isJsonArray()){
            for(JsonElement candidateElement:candidateEle.getAsJsonArray()){
                loadEffectCloud(candidateElement,wrapper.candidateMap);
            }
        }

        JsonElement activeEle=jsonObject.get("Active");
        if(activeEle!=null&&activeEle.isJsonArray()){
            for(JsonElement activeElement:activeEle.getAsJsonArray()){
                if(activeElement==null||!activeElement.isJsonObject())
                    continue;
                JsonObject activeObj=activeElement.getAsJsonObject();
                String id=EJsonUtil.load(activeObj,"Id","");
                if(TextUtils.isEmpty(id))
                    continue;
                wrapper.activeList.add(id);
            }
        }
    }

    /**
     * Cloud candidates are always marked BuiltIn; the nested Desc.Description object, when both
     * levels are objects, is passed to Effect.update.
     */
    private void loadEffectCloud(JsonElement element,Map<String, Effect>candidateMap){
        if(element==null||!element.isJsonObject())
            return;

        JsonObject jsonObject=element.getAsJsonObject();

        String id = EJsonUtil.load(jsonObject, "Id", "");
        if(TextUtils.isEmpty(id))
            return;
        Effect effect = new Effect(id);
        candidateMap.put(id, effect);
        effect.BuiltIn=true;
        effect.ResUrl=EJsonUtil.load(jsonObject,"Resource","");

        JsonElement descEle=jsonObject.get("Desc");
        if(descEle!=null&&descEle.isJsonObject()){
            descEle=descEle.getAsJsonObject().get("Description");
            if(descEle!=null&&descEle.isJsonObject()){
                effect.update(descEle.getAsJsonObject());
            }
        }
    }

    /**
     * Each array element is one effect tagged with a categoryName; it goes into that category's
     * wrapper as both an active ID and a candidate, so every share-data effect starts active.
     * Existing wrappers are appended to, not replaced.
     */
    public boolean updateFromShareData(JsonArray jsonArray){
        if(jsonArray==null)
            return false;
        long updateTimestamp=0;
        // Keeps the newest updateTimestamp across elements; e.g. 5, 9 and 7 give 9, and an empty
        // array leaves 0.
        for(JsonElement jsonElement:jsonArray){
            JsonObject jsonObject=jsonElement.getAsJsonObject();
            String categoryName = EJsonUtil.load(jsonObject, "categoryName", "");
            long curUpdate=EJsonUtil.load(jsonObject,"updateTimestamp",0L);
            if(curUpdate>updateTimestamp)
                updateTimestamp=curUpdate;

            EffectWrapper wrapper;
            if(wrapperMap.containsKey(categoryName))
                wrapper=wrapperMap.get(categoryName);
            else
                wrapper=new EffectWrapper();
            // Putting an existing key again keeps its position in the LinkedHashMap; a new
            // category is added at the end.
            wrapperMap.put(categoryName,wrapper);

            Effect effect = new Effect();
            effect.Name=EJsonUtil.load(jsonObject,"name","");
            effect.ID=EJsonUtil.load(jsonObject,"id","");
            effect.BuiltIn=true;
            effect.ResUrl=EJsonUtil.load(jsonObject,"zipOss","");

            wrapper.activeList.add(effect.ID);
            wrapper.candidateMap.put(effect.ID, effect);

            JsonElement configEle=jsonObject.get("config");
            if(configEle!=null&&configEle.isJsonObject()){
                effect.updateShareData(configEle.getAsJsonObject());
            }
        }
        metaData.UpdateTimestamp=updateTimestamp;
        return true;
    }
    public boolean save(EPath path){
        if(!EFile.writeToFile(path,EJsonUtil.mapToJsonStr(toJsonMap()))) {
            return false;
        }
        return true;
    }
    /**
     * MetaData comes first, then events in map order, so a saved file lists events in the order
     * they were loaded or added.
     */
    public Map<String,Object>toJsonMap(){
        Map<String,Object>rtnMap=new LinkedHashMap<>();
        rtnMap.put("MetaData",metaData.toJsonMap());
        for(Map.Entry<String,EffectWrapper>entry:wrapperMap.entrySet()){
            rtnMap.put(entry.getKey(),entry.getValue().toJsonMap());
        }
        return rtnMap;
    }

}
