/*
 * Keeps per-resource update timestamps in a JSON file whose location depends on the user flag,
 * keyed by resource name. load reads the Items array, getItem creates missing entries in memory
 * only, and updateTimestamp rewrites the whole file when a stored value changes. load, save and
 * toJsonMap are not synchronized.
 */
package com.mirino.beans;

import android.text.TextUtils;

import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateCfg {
    private boolean mUser;
    /**
     * Insertion order makes the saved Items order equal to the loaded order, followed by newly
     * created names.
     */
    private final Map<String, UpdateItem> itemMap = new LinkedHashMap<>();

    public UpdateCfg(boolean user) {
        mUser = user;
    }

    public UpdateCfg() {
        this(false);
    }

    public synchronized boolean reload() {
        itemMap.clear();
        return load();
    }

    public String getPath() {
        return EGlobal.getInstance().getUpdateCfgPath(mUser).getRelPath();
    }

    /**
     * Adds to the existing map without clearing it; a duplicate Name replaces the earlier item but
     * keeps that item's original position.
     */
    public boolean load() {
        EPath updateCfgPath = EGlobal.getInstance().getUpdateCfgPath(mUser);
        if (!updateCfgPath.exists()) return false;

        JsonElement json = EJsonUtil.loadCfgJson(updateCfgPath);

        if (null != json && json.isJsonObject()) {
            JsonObject data = json.getAsJsonObject();
            JsonElement items = data.get("Items");
            // A missing or non-array Items key fails the load, while non-object elements and
            // nameless items are just skipped.
            if (items == null || !items.isJsonArray()) return false;
            for (JsonElement je : items.getAsJsonArray()) {
                if (!je.isJsonObject()) continue;
                UpdateItem item = new UpdateItem();
                item.load(je.getAsJsonObject());
                if (TextUtils.isEmpty(item.Name)) continue;
                itemMap.put(item.Name, item);
            }
            return true;
        }

        return false;
    }

    /**
     * A new item enters the map with timestamp -1 and is only persisted once some timestamp update
     * writes the file.
     */
    public synchronized UpdateItem getItem(String resName) {
        UpdateItem ret = itemMap.get(resName);
        if (null == ret) {
            ret = new UpdateItem();
            ret.Name = resName;
            itemMap.put(resName, ret);
        }
        return ret;
    }

    public synchronized void updateTimestamp(UpdateItem item, long timestamp) {
        // Returning early on an equal value avoids a file write; setting 5 on an item already at 5
        // returns at once.
        if (item.UpdateTimestamp == timestamp) {
            return;
        }
        item.UpdateTimestamp = timestamp;
        save();
    }

    public synchronized void updateTimestamp(String resName, long timestamp) {
        UpdateItem item = getItem(resName);
        updateTimestamp(item, timestamp);
    }

    public boolean save() {
        return EFile.writeToFile(EGlobal.getInstance().getUpdateCfgPath(mUser), EJsonUtil.mapToJsonStr(toJsonMap()));
    }

    public Map<String, Object> toJsonMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        for (UpdateItem item : itemMap.values()) {
            items.add(item.toJsonMap());
        }
        ret.put("Items", items);

        return ret;
    }
}
