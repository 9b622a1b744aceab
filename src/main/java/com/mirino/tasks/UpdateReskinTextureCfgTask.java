/*
 * Fetches the reskin texture config from reskin/config/getConfig and saves it for mPackage. This
 * happens when its updateTimestamp differs from the stored one, when the config file is missing,
 * or when sync-uid mode is on and the package's Tmap directory is absent. Entries of data.imageId
 * are mapped to ReskinTex through EJsonUtil.fromJson and written with the cloud timestamp. A save
 * sets UPDATES and records the timestamp under ReskinTexCfg_ plus the package name.
 */
package com.mirino.tasks;

import com.mirino.beans.HttpResStatus;
import com.mirino.beans.ReskinTex;
import com.mirino.beans.ReskinTexCfg;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UpdateReskinTextureCfgTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateReskinTextureCfgTask.class);


    @Override
    public CustomTaskRes doTask() {
        eLog.d("[%s] = [%s]", mPackage, mVersion);

        CustomTaskRes res = new CustomTaskRes();

        // 当前游戏不支持换肤时直接结束
        if (!EGlobal.getInstance().getCsGames().isReskinSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }

        HttpResStatus resStatus = new HttpResStatus();
        // Unlike the sprite request, no packageName parameter is sent. The package only selects
        // the local paths and the update key.
        JsonObject jResp  = doHttpRequest(genReq("reskin/config/getConfig"), resStatus);
        if (jResp == null) {
            return res;
        } else if (!resStatus.isSuccessful()) {
            eLog.w("Http request for [%s] failed! error msg [%s]", mPackage, resStatus.message);
            return res.setRetry(false);
        }

        JsonElement dataElement = jResp.get("data");
        if (dataElement == null || !dataElement.isJsonObject()) {
            return res.setRetry(false);
        }
        JsonObject data = dataElement.getAsJsonObject();
        long cfgVer = EJsonUtil.load(data, "updateTimestamp", 0L);
        UpdateItem uItem = EGlobal.getInstance().getUpdateCfg().getItem("ReskinTexCfg_" + mPackage);

        EPath reTexCfgPath = EGlobal.getInstance().getReskinTextureCfgPath(mPackage, true);
        // Tmap directory of this package. It is consulted only when sync-uid mode is on.
        EPath tMapPath = EGlobal.getInstance().getPath("Tmap", mPackage, null, false);

        eLog.d("[%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(uItem.UpdateTimestamp), String.valueOf(cfgVer));

        // 配置文件无更新
        if (cfgVer == uItem.UpdateTimestamp && reTexCfgPath.exists()){
            // 同步uid的情况下 tmap也必须存在
            if (!EGlobal.getInstance().isSyncUid() || tMapPath.exists()) {
                eLog.i("No events update for [%s]!", mPackage);
                return res.setResult(true);
            }
        }

        // Checked only after the no-update test, so a response lacking imageId still succeeds when
        // nothing changed.
        JsonArray imgs = data.getAsJsonArray("imageId");
        if (imgs == null) {
            return res.setRetry(false);
        }

        ReskinTexCfg reskinTexCfg = new ReskinTexCfg();

        for (JsonElement img : imgs) {
            ReskinTex reTex = EJsonUtil.fromJson(img.getAsJsonObject(), ReskinTex.class);
            reskinTexCfg.images.add(reTex);
        }
        reskinTexCfg.metaData.UpdateTimestamp = cfgVer;

        // Overwrites the config outright. No comparison with local contents is made, unlike the
        // sprite config.
        reskinTexCfg.save(reTexCfgPath);

        setStatus(CustomTaskStatus.UPDATES, 1);
        EGlobal.getInstance().getUpdateCfg().updateTimestamp(uItem, cfgVer);

        return res.setResult(true);
    }


}
