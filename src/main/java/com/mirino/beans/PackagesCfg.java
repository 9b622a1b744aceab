/*
 * Reads packages.cfg under the settings root into a MetaData holder; only the top-level "MetaData"
 * key is used, and any other keys are skipped.
 */
package com.mirino.beans;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class PackagesCfg {
    public MetaData metaData = new MetaData();

    /**
     * Returns false when the file yields no JSON object, and metaData is left as it was.
     */
    public boolean load() {
        JsonElement json = EJsonUtil.loadCfgJson(EGlobal.getSettingRoot().append("packages.cfg"));
        if (null != json && json.isJsonObject()) {
            return load(json.getAsJsonObject());
        }
        return false;
    }

    public boolean load(JsonObject jo) {
        if (null == jo) {
            return false;
        }
        // Iterates every entry, so a config without a "MetaData" key still counts as success.
        for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
            String key = entry.getKey();
            JsonElement element = entry.getValue();
            if (key.equals("MetaData")) {
                metaData.load(element);
            }
        }
        return true;
    }
}
