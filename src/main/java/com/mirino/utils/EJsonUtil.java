/*
 * Gson helpers for the config files: they read typed fields with fallbacks, convert objects to and
 * from pretty-printed JSON, and parse config files. Files are found through EGlobal.findPath.
 * Failed reads and parses are logged and yield null, so callers check for null rather than
 * catching exceptions.
 */
package com.mirino.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

public class EJsonUtil {
    private final static ELog eLog = new ELog(EJsonUtil.class);
    private static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The runtime type of the default picks the conversion. A null default or an unlisted type
     * returns the default unchanged. Example: default 0 with the field "12" gives 12, while "abc"
     * throws NumberFormatException, which is logged, and 0 is kept.
     */
    public static <T> T load(JsonObject json, String name, T value) {
        if (json == null || name == null) {
            return value;
        }
        if (json.has(name)) {
            JsonElement element = json.get(name);
            try {
                if (value instanceof String) {
                    value = (T) element.getAsString();
                } else if (value instanceof Integer) {
                    value = (T) (Integer) element.getAsInt();
                } else if (value instanceof Long) {
                    value = (T) (Long) element.getAsLong();
                } else if (value instanceof Float) {
                    value = (T) (Float) element.getAsFloat();
                } else if (value instanceof Boolean) {
                    value = (T) (Boolean) element.getAsBoolean();
                }
            } catch (ClassCastException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                eLog.e(e);
            }
        }
        return  value;
    }

    public static <T> T fromJson(JsonObject json, Class<T> classType) {
        return gson.fromJson(json, classType);
    }
    public static String toJson(Object object) {
        return gson.toJson(object);
    }
    /**
     * Gfilter configs are looked up in the Effects folder. Returns null when none of the XCS, DEF
     * or NONE candidates exist.
     */
    public static JsonElement loadCfgJsonUserFirst(String type, String subDir, String cfgName) {
        if ("Gfilter".equals(type)) {
            type = "Effects";
        }

        EPath path = EGlobal.getInstance().findPath(type, subDir, cfgName);
        eLog.d("[loadCfgJsonUserFirst] path:%s", path.toString());
        if (!path.exists()) {
            return null;
        }

        eLog.i("Try to load json file [%s]", path.toString());
        return loadCfgJson(path);
    }

    public static JsonElement loadCfgJson(EPath cfgPath) {
        return cfgPath == null ? null : loadCfgJson(cfgPath.getFile());
    }

    /**
     * Returns null on a missing file, IO error or bad syntax. The finally block closes the reader
     * on every path.
     */
    public static JsonElement loadCfgJson(File cfgFile) {
        if (!cfgFile.exists()) {
            eLog.w("Json file [%s] not exist!", cfgFile.getAbsolutePath());
            return null;
        }
        JsonElement root = null;
        FileReader reader = null;

        try {
            reader = new FileReader(cfgFile);
            root = JsonParser.parseReader(reader);
        } catch (IOException | JsonSyntaxException e) {
            eLog.e(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    eLog.e(e);
                }
            }
        }
        return root;
    }

    /**
     * Builds a fresh pretty-printing Gson on each call, giving the same formatting as the shared
     * gson.
     */
    public static String mapToJsonStr(Map<String, Object> map) {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(map);
    }
}
