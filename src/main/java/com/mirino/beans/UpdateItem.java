/*
 * One resource's name and update timestamp, read from and written to JSON under matching keys, so
 * a saved item loads back unchanged.
 */
package com.mirino.beans;

import com.mirino.utils.EJsonUtil;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateItem {
    public String Name = "";
    /**
     * Holds -1 until a loaded or assigned value replaces it.
     */
    public long UpdateTimestamp = -1;

    public boolean load(JsonObject jo) {
        if (null == jo) {
            return false;
        }

        Name = EJsonUtil.load(jo, "Name", Name);
        UpdateTimestamp = EJsonUtil.load(jo, "UpdateTimestamp", UpdateTimestamp);
        return true;
    }

    public Map<String, Object> toJsonMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("Name", Name);
        ret.put("UpdateTimestamp", UpdateTimestamp);

        return ret;
    }
}
