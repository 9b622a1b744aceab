/*
 * Applies one package's mod data from mod/getModDataClient, whose response carries effect, reskin
 * sprite and filter settings together. updateMod runs updateEffect, updateReskin and updateFilter
 * in that order on the data object. Each writes its own local file when its timestamp or file
 * differs and adds to mUpdateCount. A missing data object or result code -10001 clears all three
 * through clearMod instead. After all three succeed, MetaData.ModId with an "_m" suffix is put in
 * EGlobal.mTmpModId, and a nonzero count asks the host to reload.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.EffectCfg;
import com.mirino.beans.GfilterCfgNew;
import com.mirino.beans.HttpResStatus;
import com.mirino.beans.ReskinSprite;
import com.mirino.beans.ReskinSpriteCfg;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

public class UpdateModCfgTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateModCfgTask.class);
    /**
     * Set by updateFilter from the Filter object; null until a filter update reaches that point.
     */
    public GfilterCfgNew mGfilterCfgNew;
    /**
     * Replaced on each reskin update. Its images are cleared when nothing changed.
     */
    public ReskinSpriteCfg mReskinSpriteCfg;
    /**
     * Counts files written or cleared. Nothing here resets it, so it accumulates across calls on
     * the same task object.
     */
    public int mUpdateCount;
    public final EffectCfg mEffectCfg = new EffectCfg();

    @Override
    public CustomTaskRes doTask() {
        eLog.d("[%s] = [%s] ", this.mPackage, this.mVersion);
        CustomTaskRes res = new CustomTaskRes();
        if (!EGlobal.getInstance().getCsGames().isEffectSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }
        HttpResStatus httpRes = new HttpResStatus();
        return updateMod(res, httpRes, doHttpRequest(genReq("mod/getModDataClient"), httpRes));
    }

    /**
     * A null body returns the bare result. A failed request sets no-retry, except for result code
     * -10001, which clears local mod data and ends as a success.
     */
    private CustomTaskRes updateMod(CustomTaskRes res, HttpResStatus httpRes, JsonObject json) {
        if (json == null) {
            return res;
        }
        if (!httpRes.isSuccessful()) {
            eLog.w("Http request for [%s] failed! error msg [%s]", this.mPackage, httpRes.message);
            if (httpRes.resultCode != -10001) {
                return res.setRetry(false);
            }
            clearMod();
            return res.setResult(true);
        }
        eLog.all("effect/getModDataClient response json: %s", json.toString());
        JsonElement data = json.get("data");
        if (data == null || !data.isJsonObject()) {
            clearMod();
            return res.setResult(true);
        } else if (!updateEffect(data)) {
            return res;
        } else {
            if (!updateReskin(data)) {
                return res;
            }
            if (!updateFilter(data)) {
                return res;
            }
            // MetaData is checked only after the three updates, so when it is missing their writes
            // stay in place but the result is setRetry(false).
            JsonElement metaData = data.getAsJsonObject().get("MetaData");
            if (metaData == null || !metaData.isJsonObject()) {
                return res.setRetry(false);
            }
            String modId = EJsonUtil.load(metaData.getAsJsonObject(), "ModId", "");
            // For example, "abc" becomes "abc_m", "abc_m" stays as it is, and an empty id stays
            // empty.
            if (!TextUtils.isEmpty(modId) && !modId.endsWith("_m")) {
                modId = modId + "_m";
            }
            EGlobal.getInstance().mTmpModId = modId;
            if (this.mUpdateCount > 0) {
                EGlobal.getInstance().setNotifyHostReload(true);
                setStatus(CustomTaskStatus.UPDATES, this.mUpdateCount);
            }
            return res.setResult(true);
        }
    }

    /**
     * Each clear call that returns true adds one, so a fresh task counts from 0 up to 3.
     */
    public void clearMod() {
        if (EGlobal.getInstance().clearEffect(this.mPackage)) {
            this.mUpdateCount++;
        }
        if (EGlobal.getInstance().clearFilter(this.mPackage)) {
            this.mUpdateCount++;
        }
        if (EGlobal.getInstance().clearReskin(this.mPackage)) {
            this.mUpdateCount++;
        }
        if (this.mUpdateCount > 0) {
            EGlobal.getInstance().setNotifyHostReload(true);
            setStatus(CustomTaskStatus.UPDATES, this.mUpdateCount);
        }
    }

    /**
     * Returns true when there is no Effect object or nothing changed. Returns false only if saving
     * to the temporary path or installing fails.
     */
    public boolean updateEffect(JsonElement data) {
        JsonElement jeffect = data.getAsJsonObject().get("Effect");
        if (jeffect == null || !jeffect.isJsonObject()) {
            return true;
        }
        // The timestamp sits beside Effect in data, not inside it, and defaults to 0L.
        long timestampCloud = EJsonUtil.load(data.getAsJsonObject(), "EffectUpdateTimestamp", 0L);
        this.mEffectCfg.clear();
        this.mEffectCfg.updateFromCloud(this.mPackage, jeffect.getAsJsonObject());
        this.mEffectCfg.metaData.UpdateTimestamp = timestampCloud;
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem("EffectsCfg_" + this.mPackage);

        EPath effectCfgPath = EGlobal.getInstance().getEffectCfgPath(this.mPackage, true);
        eLog.d("effect [%s] local:[%s], cloud:[%s]", this.mPackage, String.valueOf(item.UpdateTimestamp), String.valueOf(this.mEffectCfg.metaData.UpdateTimestamp));
        // Skips when the stored timestamp matches and the file exists, e.g. both are 1700 with
        // effectCfgPath present.
        if (this.mEffectCfg.metaData.UpdateTimestamp == item.UpdateTimestamp && effectCfgPath.exists()) {
            eLog.i("No effects update for [%s]!", this.mPackage);
            return true;
        }
        this.mEffectCfg.mUpdated = true;
        ResFileUpdater updater = new ResFileUpdater(effectCfgPath, null, null);
        updater.prepare();
        if (!this.mEffectCfg.save(updater.getPathTmp()) || !updater.update()) {
            return false;
        }
        this.mUpdateCount++;
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, this.mEffectCfg.metaData.UpdateTimestamp);
        return true;
    }

    public boolean updateReskin(JsonElement data) {
        if (!EGlobal.getInstance().getCsGames().isReskinSupported(EGlobal.getInstance().getCurrentPackage())) {
            return true;
        }
        JsonElement jreskin = data.getAsJsonObject().get("Reskin");
        // A missing or non-array Reskin clears existing reskin data. Unsupported packages returned
        // earlier and are left untouched.
        if (jreskin == null || !jreskin.isJsonArray()) {
            if (EGlobal.getInstance().clearReskin(this.mPackage)) {
                this.mUpdateCount++;
            }
            return true;
        }
        long timestampCloud = EJsonUtil.load(data.getAsJsonObject(), "ReskinUpdateTimestamp", 0L);
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem("ReskinSpriteCfg_" + this.mPackage);

        EPath reskinSpriteCfgPath = EGlobal.getInstance().getReskinSpriteCfgPath(this.mPackage, true);
        JsonArray images = jreskin.getAsJsonArray();
        if (images == null) {
            if (EGlobal.getInstance().clearReskin(this.mPackage)) {
                this.mUpdateCount++;
            }
            return true;
        }
        this.mReskinSpriteCfg = new ReskinSpriteCfg();
        Iterator<JsonElement> it = images.iterator();
        while (it.hasNext()) {
            JsonElement image = it.next();
            ReskinSprite reskinSprite = new ReskinSprite();
            reskinSprite.update(image.getAsJsonObject());
            this.mReskinSpriteCfg.images.add(reskinSprite);
        }
        this.mReskinSpriteCfg.metaData.UpdateTimestamp = timestampCloud;
        eLog.d("reskin [%s] local:[%s], cloud:[%s]", this.mPackage, String.valueOf(item.UpdateTimestamp), String.valueOf(timestampCloud));
        // Equal timestamps are not enough on their own. The saved config is reloaded and compared,
        // so content changed under the same timestamp is still written.
        if (timestampCloud == item.UpdateTimestamp && reskinSpriteCfgPath.exists()) {
            ReskinSpriteCfg spriteCfgOld = new ReskinSpriteCfg();
            spriteCfgOld.reload(this.mPackage);
            if (this.mReskinSpriteCfg.equals(spriteCfgOld)) {
                eLog.i("No reskin update for [%s]!", this.mPackage);
                this.mReskinSpriteCfg.images.clear();
                return true;
            }
        }
        this.mReskinSpriteCfg.save(reskinSpriteCfgPath);
        this.mUpdateCount++;
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, timestampCloud);
        return true;
    }

    public boolean updateFilter(JsonElement data) {
        if (!EGlobal.getInstance().getCsGames().isFilterSupported(this.mPackage)) {
            return true;
        }
        JsonElement jfilter = data.getAsJsonObject().get("Filter");
        // As with reskin, an absent or non-object Filter clears the local filter files and still
        // returns true.
        if (jfilter == null || !jfilter.isJsonObject()) {
            if (EGlobal.getInstance().clearFilter(this.mPackage)) {
                this.mUpdateCount++;
            }
            return true;
        }
        this.mGfilterCfgNew = EJsonUtil.fromJson(jfilter.getAsJsonObject(), GfilterCfgNew.class);
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem("GfilterCfg_" + this.mPackage);

        EPath pathUid = EGlobal.getInstance().getGfilterCfgPath(this.mPackage, ".cfg", false);
        EPath pathDst = EGlobal.getInstance().getGfilterCfgPath(this.mPackage, ".filter", true);
        eLog.d("filter [%s] local:[%s], cloud:[%s]", this.mPackage, String.valueOf(item.UpdateTimestamp), String.valueOf(this.mGfilterCfgNew.updateTimestamp));
        // Uses the same skip rule and UpdateItem key as UpdateGfilterCfgTask, so after either task
        // has stored a timestamp, the other skips while that timestamp and the files still match.
        if (this.mGfilterCfgNew.updateTimestamp == item.UpdateTimestamp && pathDst.exists() && (!EGlobal.getInstance().isSyncUid() || pathUid.exists())) {
            eLog.i("No gfilter update for [%s]!", this.mPackage);
            return true;
        }
        ResFileUpdater updaterDst = new ResFileUpdater(pathDst, null, null);
        updaterDst.prepare();
        if (!EFile.writeToFile(updaterDst.getPathDst(), this.mGfilterCfgNew.toParamsString()) || !updaterDst.update()) {
            return false;
        }
        this.mUpdateCount++;
        if (EGlobal.getInstance().isSyncUid()) {
            ResFileUpdater updaterUid = new ResFileUpdater(pathUid, null, null);
            updaterUid.prepare();
            // The .cfg copy gets the raw Filter JSON text, while the .filter path gets
            // toParamsString output.
            if (!EFile.writeToFile(updaterUid.getPathDst(), jfilter.toString()) || !updaterUid.update()) {
                return false;
            }
            this.mUpdateCount++;
        }
        // Stored only after every write succeeds. A failed .cfg write returns false with the old
        // timestamp kept and mUpdateCount already raised for the .filter file.
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, this.mGfilterCfgNew.updateTimestamp);
        return true;
    }
}
