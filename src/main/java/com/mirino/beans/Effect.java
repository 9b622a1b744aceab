/*
 * Describes one effect's playback settings (frame interval, loop count, image rectangle, volume,
 * background) and locates its image and audio files under the effect root. loadDesc first picks
 * the resource directory and sets BuiltIn from it. It then reads a per-package description config,
 * or desc.cfg as a fallback, and copies its Description object into the fields through update.
 * save and saveDesc write a Description object back to the per-package config path.
 */
package com.mirino.beans;

import android.text.TextUtils;

import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class Effect {
  private static final ELog eLog = new ELog(Effect.class);
  public String ID;
  public String Name;
  public String EventName;
  public int FrameInterval;
  public int LoopCount;
  public int ImageX;
  public int ImageY;
  public int ImageWidth;
  public int ImageHeight;
  public float AudioVolume;
  public String Background;
  public boolean BuiltIn;
  public String ResUrl;

  public Effect() {
    this("");
  }

  public Effect(String id) {
    ID                  = id;
    Name                = "";
    EventName           = "";
    FrameInterval       = 30;
    LoopCount           = 1;
    ImageX              = 0;
    ImageY              = 0;
    ImageWidth          = 0;
    ImageHeight         = 0;
    AudioVolume         = 1.0f;
    Background          = "";
    BuiltIn             = false;
    ResUrl              = "";
  }

  /**
   * A null source leaves every field at Java defaults (null strings, zero numbers), unlike the
   * other constructors.
   */
  public Effect(Effect rsrc) {
    if (null == rsrc) {
      return;
    }

    ID                  = rsrc.ID;
    Name                = rsrc.Name;
    EventName           = rsrc.EventName;
    FrameInterval       = rsrc.FrameInterval;
    LoopCount           = rsrc.LoopCount;
    ImageX              = rsrc.ImageX;
    ImageY              = rsrc.ImageY;
    ImageWidth          = rsrc.ImageWidth;
    ImageHeight         = rsrc.ImageHeight;
    AudioVolume         = rsrc.AudioVolume;
    Background          = rsrc.Background;
    BuiltIn             = rsrc.BuiltIn;
    ResUrl              = rsrc.ResUrl;
  }

  /**
   * Probes <effect root>/<rel dir>/image.webp, then image.gif, then the bare name "image". It
   * returns the first one found as an absolute path, or "" if none exists.
   */
  public String getImage() {
    EPath dir = getRelResDir();
    EPath fnout = EGlobal.getEffectRoot();
    fnout.append(dir).append("image");

    File f = fnout.clone().add(".webp").getFile();
    if (f.exists()) {
      return f.getAbsolutePath();
    }

    f = fnout.clone().add(".gif").getFile();
    if (f.exists()) {
      return f.getAbsolutePath();
    }

    f = fnout.getFile();
    if (f.exists()) {
      return f.getAbsolutePath();
    }

    return "";
  }

  public String getAudio() {
    EPath dir = getRelResDir();
    EPath fnout = EGlobal.getEffectRoot();
    fnout.append(dir).append("audio");

    // mp3 is preferred over wav; unlike getImage there is no bare-name fallback.
    String[] suffixes = { ".mp3", ".wav" };
    for (String s : suffixes) {
      File f = fnout.clone().add(s).getFile();
      if (f.exists()) {
        return f.getAbsolutePath();
      }
    }

    return "";
  }

  public EPath getRelResDir() {
    EPath ep;

    // Depends on BuiltIn, so results change after loadDesc sets it. Built-in effects resolve to
    // Resources/<ID>, others to UserFiles/Resources/<ID>.
    if (BuiltIn) {
      ep = new EPath();
    } else {
      ep = new EPath("UserFiles");
    }

    ep.append("Resources").append(ID);
    return ep;
  }

  /**
   * Each key passes the current value as fallback; the volume key is "Volume". ID, EventName,
   * BuiltIn and ResUrl are never set here.
   */
  public void update(JsonObject desc) {
    Name             = EJsonUtil.load(desc, "Name",          Name);
    FrameInterval    = EJsonUtil.load(desc, "FrameInterval", FrameInterval);
    LoopCount        = EJsonUtil.load(desc, "LoopCount",     LoopCount);
    ImageX           = EJsonUtil.load(desc, "ImageX",        ImageX);
    ImageY           = EJsonUtil.load(desc, "ImageY",        ImageY);
    ImageWidth       = EJsonUtil.load(desc, "ImageWidth",    ImageWidth);
    ImageHeight      = EJsonUtil.load(desc, "ImageHeight",   ImageHeight);
    AudioVolume      = EJsonUtil.load(desc, "Volume",        AudioVolume);
    Background       = EJsonUtil.load(desc, "Background",    Background);
  }

  public void update(String descStr) {
    try {
      JsonElement jele = JsonParser.parseString(descStr);
      if (jele == null || !jele.isJsonObject()) {
        return;
      }
      update(jele.getAsJsonObject());
    } catch (JsonParseException e) {
      eLog.e(e);
    }
  }

  /**
   * Shared data uses lowercase-initial keys and carries no Name or Background.
   */
  public void updateShareData(JsonObject desc) {
    FrameInterval    = EJsonUtil.load(desc, "frameInterval", FrameInterval);
    LoopCount        = EJsonUtil.load(desc, "loopCount",     LoopCount);
    ImageX           = EJsonUtil.load(desc, "imageX",        ImageX);
    ImageY           = EJsonUtil.load(desc, "imageY",        ImageY);
    ImageWidth       = EJsonUtil.load(desc, "imageWidth",    ImageWidth);
    ImageHeight      = EJsonUtil.load(desc, "imageHeight",   ImageHeight);
    AudioVolume      = EJsonUtil.load(desc, "volume",        AudioVolume);
  }

  public boolean loadDesc(String pkgName) {
    EPath pRoot = new EPath();
    boolean isUserFile = findEffect(pRoot, ID);
    // When the resource directory is missing, false is returned before any field, BuiltIn
    // included, is changed.
    if (!pRoot.exists()) {
      return false;
    }
    // Set before the description is read, so BuiltIn changes even if the later steps return false.
    BuiltIn = !isUserFile;

    JsonElement jele = loadDescJson(pRoot, pkgName, ID);
    if (jele == null || !jele.isJsonObject()) {
      return false;
    }

    JsonObject jobj = jele.getAsJsonObject();
    if (!jobj.has("Description")) {
      return false;
    }

    jele = jobj.get("Description");
    if (jele == null || !jele.isJsonObject()) {
      return false;
    }

    update(jele.getAsJsonObject());

    return true;
  }

  /**
   * Tries the package's description config (user file first, then the other one),
   * then falls back to desc.cfg under pRoot.
   */
  private JsonElement loadDescJson(EPath pRoot, String pkgName, String effectId) {
    JsonElement jDesc;

    // A config that exists but does not parse falls through to the next source.
    EPath pff = EGlobal.getInstance().getEffectDescCfgPath(pkgName, effectId, true);
    if (pff.exists()) {
      jDesc = EJsonUtil.loadCfgJson(pff);
      if (jDesc != null) {
        return jDesc;
      }
    }

    pff = EGlobal.getInstance().getEffectDescCfgPath(pkgName, effectId, false);
    if (pff.exists()) {
      jDesc = EJsonUtil.loadCfgJson(pff);
      if (jDesc != null) {
        return jDesc;
      }
    }

    EPath pDesc = pRoot.append("desc.cfg");

    jDesc = null;
    if (pDesc.exists()) {
      jDesc = EJsonUtil.loadCfgJson(pDesc);
    }

    return jDesc;
  }

  /**
   * Puts the effect's resource path into pRoot, falling back to the user file path
   * when the built-in one is missing; returns true in that case.
   */
  private boolean findEffect(EPath pRoot, String effectId) {
    boolean isUserFile = false;

    // The built-in path (false) is checked first. The user-file path is taken without an exists
    // check, and loadDesc's pRoot.exists() catches that case.
    EPath pResUserFile = EGlobal.getInstance().getEffectResPath(effectId,false);
    if (!pResUserFile.exists()) {
      pResUserFile = EGlobal.getInstance().getEffectResPath(effectId, true);
      isUserFile = true;
    }

    pRoot.add(pResUserFile);
    return isUserFile;
  }

  public boolean save(String pkgName, boolean userFile) {
    // Background is not written by toJsonMap, so a reload keeps whatever Background the object
    // holds.
    EPath fResuserFile = EGlobal.getInstance().getEffectDescCfgPath(pkgName, ID, userFile);
    return EFile.writeToFile(fResuserFile, EJsonUtil.mapToJsonStr(toJsonMap()));
  }

  public Map<String, Object> toJsonMap() {
    // Same {"Description": {...}} shape that loadDesc reads back.
    Map<String, Object> json = new LinkedHashMap<>();
    Map<String, Object> desc = new LinkedHashMap<>();

    desc.put("Name", Name);
    desc.put("FrameInterval", FrameInterval);
    desc.put("LoopCount", LoopCount);
    desc.put("ImageX", ImageX);
    desc.put("ImageY", ImageY);
    desc.put("ImageWidth", ImageWidth);
    desc.put("ImageHeight", ImageHeight);
    desc.put("Volume", AudioVolume);
    json.put("Description", desc);

    return json;
  }

  public static boolean saveDesc(String pkgName, String effectId, Map<String, Object> desc) {
    // A null desc would throw here. Empty package, id or map returns false without writing, and
    // the write always targets the user-file path.
    if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(effectId) || desc.isEmpty()) {
      return false;
    }

    Map<String, Object> json = new LinkedHashMap<>();
    json.put("Description", desc);

    EPath path = EGlobal.getInstance().getEffectDescCfgPath(pkgName, effectId, true);
    return EFile.writeToFile(path, EJsonUtil.mapToJsonStr(json));
  }
}
