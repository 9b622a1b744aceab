/*
 * Fetches the shared mod data for a share id and writes the effect, reskin and filter configs it
 * carries into the package's local files. doTask first asks meta/getShareDataMap, and only a 404
 * falls back to meta/getShareData, whose array reply feeds just the effect config through
 * updateOldShareData. Otherwise updateShareData runs updateEffect, updateReskin and updateFilter
 * in that order, adding each change to mUpdateCount. Each step compares the cloud timestamp with
 * the UpdateItem stored under a prefix plus mPackage, rewrites the file when they differ or the
 * file is absent, then records the new timestamp.
 */
package com.mirino.tasks;

import android.os.SystemClock;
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

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public class GetShareDataTask extends AuthHeaderTask {
	private static final ELog eLog = new ELog(GetShareDataTask.class);

	/**
	 * Sent with each request, then overwritten by the packageName in the reply; every per-package
	 * path and UpdateItem key below is built from it.
	 */
	public String mPackage;
	/**
	 * doTask makes no request when this is null, "0", or one character or shorter.
	 */
	public String mCsid;
	/**
	 * Final, so each run clears and refills it instead of replacing it; mUpdated is set once a
	 * newer config is about to be written.
	 */
	public final EffectCfg mEffectCfg = new EffectCfg();
	public ReskinSpriteCfg mReskinSpriteCfg = new ReskinSpriteCfg();
	public GfilterCfgNew mGfilterCfgNew = new GfilterCfgNew();
	/**
	 * Reset only in updateShareData, so clearMod called on its own adds to whatever count is
	 * already there.
	 */
	public int mUpdateCount;


	/**
	 * Sends csid and then packageName as parameters, kept in that order by the LinkedHashMap, with
	 * no extra headers.
	 */
	private Request genReq(String path) {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("csid", mCsid);
		params.put("packageName", mPackage);
		return genReq(path, params, null);
	}

	@Override
	public CustomTaskRes doTask() {
		CustomTaskRes taskRes = new CustomTaskRes();
		// A csid of "0" waits 100 ms and ends without a retry, before any request is made.
		if ("0".equals(mCsid)){
			SystemClock.sleep(100);
			return taskRes.setRetry(false);
		}
		// Null or one-character ids, e.g. "5", also stop here with no request.
		if (mCsid == null || mCsid.length() <= 1) {
			return taskRes.setRetry(false);
		}

		HttpResStatus resStatus = new HttpResStatus();

		// Only a 404 from the newer endpoint sends the call to the older one, and the same
		// resStatus object is passed to both requests.
		JsonObject data = doHttpRequest(genReq("meta/getShareDataMap"), resStatus);
		if (resStatus.is404()){
			data = doHttpRequest(genReq("meta/getShareData"), resStatus);
			return updateOldShareData(taskRes, resStatus, data);
		} else {
			// Every other outcome, including a null reply or a failing status, goes to
			// updateShareData, which sorts those cases out itself.
			return updateShareData(taskRes, resStatus, data);
		}
	}

	/**
	 * Takes the package from the first array element that has a non-empty packageName, builds the
	 * effect config from the whole array, and saves it when its timestamp differs from the stored
	 * one.
	 */
	private CustomTaskRes updateOldShareData(CustomTaskRes taskRes, HttpResStatus resStatus, JsonObject data) {
		// Http request failed, try again next time.
		if (data == null) {
			return taskRes;
		}
		// A reply that arrived but reports failure is logged and not retried, unlike a null reply,
		// which is returned as is.
		if (!resStatus.isSuccessful()) {
			eLog.w("Http request for [csid:%s] failed! error msg [%s]", mCsid, resStatus.message);
			return taskRes.setRetry(false);
		}


		JsonElement shareData = data.get("data");
		if (shareData == null || !shareData.isJsonArray()){
			return taskRes.setRetry(false);
		}

		JsonArray array = shareData.getAsJsonArray();
		String packageName = "";
		long updateTimestamp = 0;

		// mPackage is overwritten at each element until one is non-empty; e.g. packageName values
		// "", "a.b", "c.d" leave "a.b", and if none is set it ends as "".
		for(JsonElement element : array){
			// An element that is not a JSON object makes getAsJsonObject throw.
			JsonObject object = element.getAsJsonObject();
			packageName = EJsonUtil.load(object, "packageName", "");
			updateTimestamp = EJsonUtil.load(object, "updateTimestamp", updateTimestamp);

			mPackage = packageName;
			if(TextUtils.isEmpty(mPackage))
				continue;

			// create directory for package
			File f = EGlobal.getEffectRoot().append("UserFiles").append(packageName).getFile();
			if (!f.exists()) {
				f.mkdirs();
			}

			break;
		}

        // The config is cleared first because the same object is reused across runs.
        mEffectCfg.clear();
        mEffectCfg.updateFromShareData(array);

        // Same key that updateEffect and UpdateEffectsCfgTask use, so all three share one stored
        // timestamp per package.
        UpdateItem itemLocal = EGlobal.getInstance().getUpdateCfgUser().getItem("EffectsCfg_" + mPackage);
        EPath pathEffectCfg = EGlobal.getInstance().getEffectCfgPath(mPackage, true);

        eLog.d("[%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(itemLocal.UpdateTimestamp), String.valueOf(mEffectCfg.metaData.UpdateTimestamp));

        // The write is skipped only when the timestamps match and the file exists, so a deleted
        // file is rewritten even when the timestamp is unchanged.
        if (mEffectCfg.metaData.UpdateTimestamp == itemLocal.UpdateTimestamp && pathEffectCfg.exists()) {
            eLog.i("No effects update for [%s]!", mPackage);
            return taskRes.setResult(true);
        }

        mEffectCfg.mUpdated = true;

        // The config goes to the updater's temporary path first and update() then replaces the
        // file; either step failing returns the bare result, so the task runs again later.
        ResFileUpdater fileUpdater = new ResFileUpdater(pathEffectCfg, null, null);
        fileUpdater.prepare();

        // save file
        if (!mEffectCfg.save(fileUpdater.getPathTmp())) {
            // save file failed, try again next time.
            return taskRes;
        }

        // replace original file
        if (!fileUpdater.update()) {
            // update file failed, try again next time.
            return taskRes;
        }

        // The status count is fixed at 1 here. The timestamp is recorded only after the file is in
        // place, so a failed write leaves a mismatch that the next run acts on.
        EGlobal.getInstance().setNotifyHostReload(true);
        setStatus(CustomTaskStatus.UPDATES, 1);

        // update config record
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(itemLocal, mEffectCfg.metaData.UpdateTimestamp);

        return taskRes.setResult(true);
	}

    /**
     * Clears the package's effect, filter and reskin data and counts each clear call that returns
     * true; any count above zero flags the host to reload and reports UPDATES.
     */
    public void clearMod() {
        if (EGlobal.getInstance().clearEffect(mPackage)) {
            ++mUpdateCount;
        }
        if (EGlobal.getInstance().clearFilter(mPackage)) {
            ++mUpdateCount;
        }
        if (EGlobal.getInstance().clearReskin(mPackage)) {
            ++mUpdateCount;
        }
        if (mUpdateCount > 0) {
            EGlobal.getInstance().setNotifyHostReload(true);
            setStatus(CustomTaskStatus.UPDATES, mUpdateCount);
        }
    }

	/**
	 * Handles the map reply, whose data object holds "effect", "reskin" and "filter" entries.
	 */
	private CustomTaskRes updateShareData(CustomTaskRes taskRes, HttpResStatus resStatus, JsonObject data) {
        // Http request failed, try again next time.
        if (data == null) {
            return taskRes;
        }
        if (!resStatus.isSuccessful()) {
            eLog.w("Http request for [csid:%s] failed! error msg [%s]", mCsid, resStatus.message);
            // Result code -10001 is handled like a reply with no data: the package's mods are
            // cleared and the task ends successfully.
            if (resStatus.resultCode == -10001){
                clearMod();
				return taskRes.setResult(true);
            }
            return taskRes.setRetry(false);
        }

        // getAsJsonObject gives null when "data" is absent, and that case also clears the mods and
        // succeeds.
        JsonObject dataJson = data.getAsJsonObject("data");

        if (dataJson == null) {
            clearMod();
            return taskRes.setResult(true);
        }
        eLog.all("meta/getShareDataMap response json:%s",data.toString());

        // Reset before the three steps so the count covers only this reply's changes.
        mUpdateCount = 0;
        // An absent packageName gives "", which then forms keys such as "EffectsCfg_".
        mPackage = EJsonUtil.load(dataJson, "packageName", "");

        // A false from any step returns the bare result for a later try and skips the later steps
        // and the reload flag, even when earlier steps have already changed files.
        if (!updateEffect(dataJson)) {
            return taskRes;
        }

        if (!updateReskin(dataJson)) {
            return taskRes;
        }

        if (!updateFilter(dataJson)) {
            return taskRes;
        }

        // Example: a rewritten effect config plus a cleared filter make mUpdateCount 2, reported
        // as one UPDATES status.
        if (mUpdateCount > 0) {
            EGlobal.getInstance().setNotifyHostReload(true);
            setStatus(CustomTaskStatus.UPDATES, mUpdateCount);
        }
        return taskRes.setResult(true);
    }

    /**
     * Returns false only when the new config cannot be saved or swapped in; a missing or non-array
     * "effect" entry clears the package's effects and returns true.
     */
    private boolean updateEffect(JsonObject dataJson) {
        JsonElement effectJson = dataJson.get("effect");
        if (effectJson == null || !effectJson.isJsonArray()) {
            if (EGlobal.getInstance().clearEffect(mPackage)) {
                ++mUpdateCount;
            }
            return true;
        }
        JsonArray array = effectJson.getAsJsonArray();

        // An empty array clears the effects the same way a missing entry does.
        if (array == null || array.size() == 0) {
            if (EGlobal.getInstance().clearEffect(mPackage)) {
                ++mUpdateCount;
            }
            return true;
        }

        if (!TextUtils.isEmpty(mPackage)) {
            // create directory for package
            File f = EGlobal.getEffectRoot().append("UserFiles").append(mPackage).getFile();
            if (!f.exists()) {
                f.mkdirs();
            }
        }

        mEffectCfg.clear();
        mEffectCfg.updateFromShareData(array);

        UpdateItem itemLocal = EGlobal.getInstance().getUpdateCfgUser().getItem("EffectsCfg_" + mPackage);
        EPath pathEffectCfg = EGlobal.getInstance().getEffectCfgPath(mPackage, true);

        eLog.d("[%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(itemLocal.UpdateTimestamp), String.valueOf(mEffectCfg.metaData.UpdateTimestamp));

        // Same skip rule as the older path: matching timestamps plus an existing file.
        if (mEffectCfg.metaData.UpdateTimestamp == itemLocal.UpdateTimestamp && pathEffectCfg.exists()) {
            eLog.i("No effects update for [%s]!", mPackage);
            return true;
        }

        mEffectCfg.mUpdated = true;

        ResFileUpdater fileUpdater = new ResFileUpdater(pathEffectCfg, null, null);
        fileUpdater.prepare();

        // save file
        if (!mEffectCfg.save(fileUpdater.getPathTmp())) {
            // save file failed, try again next time.
            return false;
        }

        // replace original file
        if (!fileUpdater.update()) {
            // update file failed, try again next time.
            return false;
        }

        // Counted only once the file is in place, and the timestamp is recorded after that.
        ++mUpdateCount;

        // update config record
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(itemLocal, mEffectCfg.metaData.UpdateTimestamp);

        return true;
    }

    /**
     * Returns false only when the sprite config can't be saved, which stops the filter update
     * that follows.
     */
    private boolean updateReskin(JsonObject dataJson) {
        JsonElement reskinJson = dataJson.get("reskin");
        if (reskinJson == null || !reskinJson.isJsonArray()) {
            if (EGlobal.getInstance().clearReskin(mPackage)) {
                ++mUpdateCount;
            }
            return true;
        }
        JsonArray array = reskinJson.getAsJsonArray();

        // An empty array also empties the in-memory sprite list before the stored reskin is
        // cleared.
        if (array == null || array.size() == 0) {
            mReskinSpriteCfg.images.clear();
            if (EGlobal.getInstance().clearReskin(mPackage)) {
                ++mUpdateCount;
            }
            return true;
        }

        if (!TextUtils.isEmpty(mPackage)) {
            // create directory for package
            File f = EGlobal.getReskinRoot().append("UserFiles").append(mPackage).getFile();
            if (!f.exists()) {
                f.mkdirs();
            }
        }

        // Unlike the effect config, the reskin timestamp comes from the top-level
        // "reskinUpdateTime" field, and it is 0 when that field is absent.
        long updateTimestamp = EJsonUtil.load(dataJson, "reskinUpdateTime", (long)0);
        UpdateItem itemLocal = EGlobal.getInstance().getUpdateCfgUser().getItem("ReskinSpriteCfg_" + mPackage);
        EPath pathReskinSpriteCfg = EGlobal.getInstance().getReskinSpriteCfgPath(mPackage, true);

        // A new config is built on each run so sprites from an earlier reply don't carry over.
        mReskinSpriteCfg = new ReskinSpriteCfg();
        for (JsonElement element : array) {
            ReskinSprite sprite = new ReskinSprite();
            sprite.update(element.getAsJsonObject());
            mReskinSpriteCfg.images.add(sprite);
        }
        mReskinSpriteCfg.metaData.UpdateTimestamp = updateTimestamp;

        eLog.d("reskin [%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(itemLocal.UpdateTimestamp), String.valueOf(updateTimestamp));

        // When nothing changed, the freshly built sprite list is dropped, so images stay in
        // mReskinSpriteCfg only after a real update.
        if (updateTimestamp == itemLocal.UpdateTimestamp && pathReskinSpriteCfg.exists()) {
            eLog.i("No reskin update for [%s]!", mPackage);
            mReskinSpriteCfg.images.clear();
            return true;
        }

        // Saved straight to the final path, without the temporary file that the effect step uses.
        if (!mReskinSpriteCfg.save(pathReskinSpriteCfg)) {
            // save file failed, try again next time.
            return false;
        }

        ++mUpdateCount;

        // update config record
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(itemLocal, updateTimestamp);

        return true;
    }

    /**
     * Returns true at once for packages whose game does not support filters; otherwise a missing
     * or non-object "filter" entry clears the stored filter.
     */
    public boolean updateFilter(JsonObject dataJson) {
        if (!EGlobal.getInstance().getCsGames().isFilterSupported(mPackage)) {
            return true;
        }
        JsonElement filterJson = dataJson.get("filter");
        if (filterJson == null || !filterJson.isJsonObject()) {
        	if (EGlobal.getInstance().clearFilter(mPackage)) {
				++mUpdateCount;
			}
            return true;
        }

        // The filter object is parsed into GfilterCfgNew, and its updateTimestamp drives the
        // comparison below.
        mGfilterCfgNew = EJsonUtil.fromJson(filterJson.getAsJsonObject(), GfilterCfgNew.class);

        UpdateItem itemLocal = EGlobal.getInstance().getUpdateCfgUser().getItem("GfilterCfg_" + mPackage);
        // There are two outputs: the .filter params file and, when uid syncing is on, a .cfg file
        // holding the raw filter JSON.
        EPath pathGfilterCfg = EGlobal.getInstance().getGfilterCfgPath(mPackage, ".cfg", false);
        EPath pathGfilterFile = EGlobal.getInstance().getGfilterCfgPath(mPackage, ".filter", true);

        eLog.d("filter [%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(itemLocal.UpdateTimestamp), String.valueOf(mGfilterCfgNew.updateTimestamp));

        // With uid syncing off, the .cfg file is ignored, so matching timestamps plus an existing
        // .filter file are enough to skip.
        if (mGfilterCfgNew.updateTimestamp == itemLocal.UpdateTimestamp && pathGfilterFile.exists() &&
                (!EGlobal.getInstance().isSyncUid() || pathGfilterCfg.exists())) {
            eLog.i("No gfilter update for [%s]!", mPackage);
            return true;
        }

        ResFileUpdater fileUpdater = new ResFileUpdater(pathGfilterFile, null, null);
        fileUpdater.prepare();
        // save file
        if (!EFile.writeToFile(fileUpdater.getPathDst(), mGfilterCfgNew.toParamsString())) {
            // save file failed, try again next time.
            return false;
        }

        // replace original file
        if (!fileUpdater.update()) {
            // update file failed, try again next time.
            return false;
        }
        ++mUpdateCount;

        // The .cfg write adds a second count, so a full filter update can add 2. A failure in
        // either write returns before the timestamp is recorded, so the next run retries.
        if (EGlobal.getInstance().isSyncUid()) {
            ResFileUpdater cfgFileUpdater = new ResFileUpdater(pathGfilterCfg, null, null);
            cfgFileUpdater.prepare();
            // save file
            if (!EFile.writeToFile(cfgFileUpdater.getPathDst(), filterJson.toString())) {
                // save file failed, try again next time.
                return false;
            }
            // replace original file
            if (!cfgFileUpdater.update()) {
                // update file failed, try again next time.
                return false;
            }
            ++mUpdateCount;
        }

        // update config record
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(itemLocal, mGfilterCfgNew.updateTimestamp);


        return true;
    }

}
