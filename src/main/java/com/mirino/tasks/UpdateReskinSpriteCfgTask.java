/*
 * Fetches the active reskin sprite list for mPackage from reskin/map/getActivateMap and saves it
 * as the package's sprite config when it changed. Entries of data.list become ReskinSprite objects
 * in mReskinSpriteCfg, stamped with data.updateTimestamp. When that timestamp equals the stored
 * UpdateItem and the local file exists, the local config is reloaded and compared. Only a
 * different timestamp, a missing file or a content mismatch leads to a save, the UPDATES status
 * and a timestamp bump.
 */
package com.mirino.tasks;

import com.mirino.beans.HttpResStatus;
import com.mirino.beans.ReskinSprite;
import com.mirino.beans.ReskinSpriteCfg;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateReskinSpriteCfgTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateReskinSpriteCfgTask.class);
    /**
     * Parsed cloud config. Its images are cleared on the no-change path, so within a run the list
     * stays filled only when the config was saved.
     */
    public ReskinSpriteCfg mReskinSpriteCfg;


    @Override
    public CustomTaskRes doTask() {
        eLog.d("[%s] = [%s]", mPackage, mVersion);

        CustomTaskRes res = new CustomTaskRes();

        // 当前游戏不支持换肤时直接结束
        if (!EGlobal.getInstance().getCsGames().isReskinSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }

        HttpResStatus resStatus = new HttpResStatus();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("packageName", mPackage);
        JsonObject jResp  = doHttpRequest(genReq("reskin/map/getActivateMap", params, null), resStatus);
        // A null response returns res without setting a result or retry flag. A non-successful
        // status instead returns setRetry(false).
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
        eLog.d("reskin/map/getActivateMap response json [%s]", jResp.toString());
        JsonObject data = dataElement.getAsJsonObject();

        // A missing updateTimestamp yields 0.
        long cfgVer = EJsonUtil.load(data, "updateTimestamp", 0L);
        // Key is per package: for mPackage "a.b" it is "ReskinSpriteCfg_a.b".
        UpdateItem uItem = EGlobal.getInstance().getUpdateCfg().getItem("ReskinSpriteCfg_" + mPackage);

        EPath reSpriteCfgPath = EGlobal.getInstance().getReskinSpriteCfgPath(mPackage, true);

        JsonArray imgs = data.getAsJsonArray("list");

        if (imgs == null) {
            return res.setRetry(false);
        }

        this.mReskinSpriteCfg = new ReskinSpriteCfg();

        for (JsonElement img : imgs) {
            ReskinSprite sprite = new ReskinSprite();
            // Each list element must be a JSON object, since getAsJsonObject throws
            // IllegalStateException otherwise.
            sprite.update(img.getAsJsonObject());
            this.mReskinSpriteCfg.images.add(sprite);
        }
        this.mReskinSpriteCfg.metaData.UpdateTimestamp = cfgVer;

        eLog.d("[%s] local:[%s], cloud:[%s]", mPackage, String.valueOf(uItem.UpdateTimestamp), String.valueOf(cfgVer));

        // 配置文件无更新
        if (cfgVer == uItem.UpdateTimestamp
                && reSpriteCfgPath.exists()) {

            // 校验本地文件
            ReskinSpriteCfg localSpriteCfg = new ReskinSpriteCfg();
            localSpriteCfg.reload(mPackage);

            // Equality is whatever ReskinSpriteCfg.equals defines. A mismatch falls through and
            // rewrites the file even though the timestamp is unchanged.
            if (this.mReskinSpriteCfg.equals(localSpriteCfg)) {
                eLog.i("No events update for [%s]!", mPackage);
                this.mReskinSpriteCfg.images.clear();
                return res.setResult(true);
            }
        }

        // The timestamp is recorded only after the save call. A run that stops earlier keeps the
        // old timestamp and is compared again next time.
        this.mReskinSpriteCfg.save(reSpriteCfgPath);

        setStatus(CustomTaskStatus.UPDATES, 1);
        EGlobal.getInstance().getUpdateCfg().updateTimestamp(uItem, cfgVer);

        return res.setResult(true);
    }


}
