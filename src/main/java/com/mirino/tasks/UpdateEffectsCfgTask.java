/*
 * Fetches the effect config for mPackage and mVersion from effect/getClient and saves it to the
 * package's effect config file. It saves only when the cloud timestamp differs from the stored one
 * or the file is missing. The stored timestamp is keyed "EffectsCfg_" plus the package, the same
 * key GetShareDataTask uses.
 */
package com.mirino.tasks;

import com.mirino.beans.EffectCfg;
import com.mirino.beans.HttpResStatus;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UpdateEffectsCfgTask extends UpdateCfgTask {
	private static final ELog eLog = new ELog(UpdateEffectsCfgTask.class);

	public final EffectCfg mEffectCfg = new EffectCfg();

	@Override
	public CustomTaskRes doTask() {
		eLog.d("[%s] = [%s]", mPackage, mVersion);

		CustomTaskRes taskRes = new CustomTaskRes();

		// Support is checked for the current package, not for mPackage.
		if (!EGlobal.getInstance().getCsGames().isEffectSupported(EGlobal.getInstance().getCurrentPackage())) {
			return taskRes.setResult(true);
		}

		HttpResStatus resStatus = new HttpResStatus();
		JsonObject json = doHttpRequest(genReq("effect/getClient"), resStatus);
		// A null reply returns the bare result so a later run tries again; a failing status, or a
		// data field that is missing or not an object, ends without a retry.
		if (json == null) {
			return taskRes;
		}
		if (!resStatus.isSuccessful()) {
			eLog.w("Http request for [%s] failed! error msg [%s]", mPackage, resStatus.message);
			return taskRes.setRetry(false);
		}

		eLog.i("effect/getClient response json: %s", json.toString());

		JsonElement dataJson = json.get("data");
		if (dataJson == null || !dataJson.isJsonObject()) {
			return taskRes.setRetry(false);
		}

		mEffectCfg.clear();
		mEffectCfg.updateFromCloud(mPackage, dataJson.getAsJsonObject());

		UpdateItem itemLocal = EGlobal.getInstance().getUpdateCfgUser().getItem("EffectsCfg_" + mPackage);
		EPath pathEffectCfg = EGlobal.getInstance().getEffectCfgPath(mPackage, true);

		eLog.d("[%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(itemLocal.UpdateTimestamp), String.valueOf(mEffectCfg.metaData.UpdateTimestamp));

		// The mod id is stored globally before the timestamp check, so it is set even when nothing
		// is written.
		EGlobal.getInstance().mTmpModId = mEffectCfg.metaData.ModId;
		if (mEffectCfg.metaData.UpdateTimestamp == itemLocal.UpdateTimestamp && pathEffectCfg.exists()) {
			eLog.i("No effects update for [%s]!", mPackage);
			return taskRes.setResult(true);
		}

		mEffectCfg.mUpdated = true;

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

		// Unlike the share-data path, this sets the UPDATES status without raising the host reload
		// flag. The timestamp is recorded only after the file is replaced, so a failed write
		// leaves a mismatch for the next run.
		setStatus(CustomTaskStatus.UPDATES, 1);

		// update config record
		EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(itemLocal, mEffectCfg.metaData.UpdateTimestamp);

		return taskRes.setResult(true);
	}
}
