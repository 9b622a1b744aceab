/*
 * Process-wide sync and logging settings, read once from app.cfg under the cs root when the single
 * instance is created. load() parses the file with Gson, takes EnableSync and the default LogLevel
 * from the root object, and fills a tag-to-level map from the LogSettings array. getLogLevel looks
 * tags up in that map. A missing or unparsable file leaves sync on and the level at Log.INFO.
 */
package com.mirino.beans;

import android.text.TextUtils;
import android.util.Log;

import com.mirino.utils.EPath;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppCfg {
  /**
   * Created during class initialization, and load is private and called only from the constructor,
   * so later edits to app.cfg are never picked up.
   */
  private static final AppCfg sAppCfg = new AppCfg();

  public static class LogSetting {
    public String mTag;
    public int mLevel;

    public LogSetting(String tag, int level) {
      mTag = tag;
      mLevel = level;
    }
  }

  private final Map<String, LogSetting> mLogSettings = new HashMap<>();
  private boolean mEnableSync = true;
  private int mDefLogLevel = Log.INFO;

  private AppCfg() {
    load();
  }

  public static AppCfg getInstance() {
    return sAppCfg;
  }

  private void load() {
    mLogSettings.clear();

    EPath ePath = new EPath();
    EPath.getCsRoot(ePath);

    ePath.append("app.cfg");
    JsonElement jElement = loadCfgJson(ePath);

    if (jElement != null && jElement.isJsonObject()) {
      JsonObject rootObj = jElement.getAsJsonObject();
      mEnableSync = loadPrim(rootObj, "EnableSync", true);
      mDefLogLevel = loadPrim(rootObj, "LogLevel", mDefLogLevel);

      JsonElement jLogSettings = rootObj.get("LogSettings");
      if (jLogSettings != null && jLogSettings.isJsonArray()) {
        JsonArray settings = jLogSettings.getAsJsonArray();
        // Array entries that are not objects, or whose Tag is missing or empty, are skipped. A
        // repeated tag overwrites the earlier entry, so the last one wins.
        for (JsonElement setting : settings) {
          if (!setting.isJsonObject()) {
            continue;
          }

          JsonObject settingObj = setting.getAsJsonObject();
          String tag = loadPrim(settingObj, "Tag", "");
          if (TextUtils.isEmpty(tag)) {
            continue;
          }

          // A missing per-tag LogLevel falls back to Log.INFO, not to the file's default LogLevel.
          int level = loadPrim(settingObj, "LogLevel", Log.INFO);
          mLogSettings.put(tag, new LogSetting(tag, level));
        }
      }
    }
  }

  /**
   * Returns null when the file cannot be opened or is not valid JSON. The reader is closed on both
   * paths.
   */
  private JsonElement loadCfgJson(EPath ePath) {
    JsonElement rst = null;
    FileReader fr = null;

    try {
      fr = new FileReader(ePath.getFile());
      rst = JsonParser.parseReader(fr);
    } catch (IOException | JsonSyntaxException ignored) {
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException ignored) {
        }
      }
    }

    return rst;
  }

  /**
   * The conversion is chosen by the runtime type of the fallback rst. Types other than String,
   * Integer, Long, Float and Boolean return the fallback unchanged. A value that fails to convert
   * is logged and the fallback kept: "LogLevel":"abc" throws NumberFormatException in getAsInt, so
   * mDefLogLevel stays unchanged.
   */
  private <T> T loadPrim(JsonObject jObj, String key, T rst) {
    if (jObj == null || key == null || !jObj.has(key)) {
      return rst;
    }

    JsonElement ele = jObj.get(key);
    try {
      if (rst instanceof String) {
        rst = (T) ele.getAsString();
      } else if (rst instanceof Integer) {
        rst = (T) (Integer) ele.getAsInt();
      } else if (rst instanceof Long) {
        rst = (T) (Long) ele.getAsLong();
      } else if (rst instanceof Float) {
        rst = (T) (Float) ele.getAsFloat();
      } else if (rst instanceof Boolean) {
        rst = (T) (Boolean) ele.getAsBoolean();
      }
    } catch (ClassCastException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
      Log.e("EffectPlayer", e.getMessage(), e);
    }

    return rst;
  }


  public boolean enableSync() {
    return mEnableSync;
  }

  public int getDefLogLevel() {
    return mDefLogLevel;
  }

  public int getLogLevel(String tag) {
    return getLogLevel(tag, getDefLogLevel());
  }

  /**
   * Tags with no entry get defVal, which the one-argument overload sets to the file's default
   * LogLevel.
   */
  public int getLogLevel(String tag, int defVal) {
    LogSetting ls = mLogSettings.get(tag);
    if (ls == null) {
      return defVal;
    }

    return ls.mLevel;
  }
}
