/*
 * Stores the user's uid and token as a JSON object in cs_user.cfg under the cs root. save()
 * deletes the old file first.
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

public class CsUserCfg {
  public String uid;
  public String token;

  public CsUserCfg() {
    uid = "";
    token = "";
  }

  public boolean load() {
    EPath p = EGlobal.getCsRoot().append("cs_user.cfg");
    if (!p.exists()) {
      return false;
    }

    JsonElement jroot = EJsonUtil.loadCfgJson(p);
    if (jroot == null || !jroot.isJsonObject()) {
      return false;
    }

    JsonObject jobj = jroot.getAsJsonObject();
    // Unlike the other config loaders, a missing key resets the field to an empty string instead
    // of keeping its current value.
    uid = EJsonUtil.load(jobj, "uid", "");
    token = EJsonUtil.load(jobj, "token", "");

    return true;
  }

  public boolean save() {
    EPath p = EGlobal.getCsRoot().append("cs_user.cfg");
    if (p.exists()) {
      EFile.remove(p);
    }

    Map<String, Object> json = new LinkedHashMap<>();
    json.put("uid", uid);
    json.put("token", token);

    return EFile.writeToFile(p, EJsonUtil.mapToJsonStr(json));
  }
}
