/*
 * Endpoint settings (scheme, host, port) for the main service and for the analytics service,
 * starting from HTTPS defaults on port 443. load() overrides them from cs.cfg under the cs root,
 * passing each current value as its fallback. It returns false, leaving the defaults, when the
 * file is missing or does not hold a JSON object.
 */
package com.mirino.beans;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CsCfg {
  public String mScheme;
  public String mHost;
  public int mPort;

  public String mAnalyticsScheme;
  public String mAnalyticsHost;
  public int mAnalyticsPort;

  public CsCfg() {
    mScheme = "https";
    mHost = "api.service.example";
    mPort = 443;

    mAnalyticsScheme = "https";
    mAnalyticsHost = "analytics.service.example";
    mAnalyticsPort = 443;
  }

  public boolean load() {
    EPath p = EGlobal.getCsRoot().append("cs.cfg");
    if (!p.exists()) {
      return false;
    }

    JsonElement jroot = EJsonUtil.loadCfgJson(p);
    if (jroot == null || !jroot.isJsonObject()) {
      return false;
    }

    JsonObject jobj = jroot.getAsJsonObject();
    mScheme = EJsonUtil.load(jobj, "scheme", mScheme);
    mHost = EJsonUtil.load(jobj, "host", mHost);
    mPort = EJsonUtil.load(jobj, "port", mPort);

    mAnalyticsScheme = EJsonUtil.load(jobj, "analytics_scheme", mAnalyticsScheme);
    mAnalyticsHost = EJsonUtil.load(jobj, "analytics_host", mAnalyticsHost);
    mAnalyticsPort = EJsonUtil.load(jobj, "analytics_port", mAnalyticsPort);

    return true;
  }
}
