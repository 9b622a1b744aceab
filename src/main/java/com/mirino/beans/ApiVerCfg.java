/*
 * Keeps the service API version string and stores it as a one-key JSON object ("version") in
 * api_ver.cfg under the cs root. load() passes the current value as the fallback for a missing
 * key.
 */
package com.mirino.beans;

import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiVerCfg {
  public String mApiVersion;

  public ApiVerCfg() {
    mApiVersion = "";
  }

  /**
   * True for any non-null version that does not start with "csapi-v0.2", including the default
   * empty string: "csapi-v0.1.3" gives true, "csapi-v0.2.1" gives false.
   */
  public boolean supportVer0_1_3() {
    return mApiVersion != null && !mApiVersion.startsWith("csapi-v0.2");
  }

  public boolean load() {
    EPath p = EGlobal.getCsRoot().append("api_ver.cfg");
    if (!p.exists()) {
      return false;
    }

    JsonElement jroot = EJsonUtil.loadCfgJson(p);
    if (jroot == null || !jroot.isJsonObject()) {
      return false;
    }

    JsonObject jobj = jroot.getAsJsonObject();
    mApiVersion = EJsonUtil.load(jobj, "version", mApiVersion);

    return true;
  }

  public boolean save() {
    EPath p = EGlobal.getCsRoot().append("api_ver.cfg");
    // The old file is deleted before the write, so if the write then fails, no api_ver.cfg is
    // left.
    if (p.exists()) {
      EFile.remove(p);
    }

    Map<String, Object> json = new LinkedHashMap<>();
    json.put("version", mApiVersion);

    return EFile.writeToFile(p, EJsonUtil.mapToJsonStr(json));
  }
}
