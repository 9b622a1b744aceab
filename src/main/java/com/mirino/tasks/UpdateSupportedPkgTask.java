/*
 * Asks game/getSetting whether a newer settings bundle exists, sending the locally loaded parser
 * version. When the cloud UpdateTimestamp differs from the stored EffectSetting item, or the
 * setting root is missing, the file at data.url is downloaded. ResFileUpdater then applies it into
 * the setting root. The stored timestamp advances only after both download and update succeed, and
 * each of those failures ends with setRetry(false).
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.HttpResStatus;
import com.mirino.beans.PackagesCfg;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateSupportedPkgTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(UpdateSupportedPkgTask.class);


    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes res = new CustomTaskRes();

        HttpResStatus resStatus = new HttpResStatus();
        PackagesCfg cfg = new PackagesCfg();
        // Loaded here only to report ParserVersion to the server.
        cfg.load();

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("ParserVersion", String.valueOf(cfg.metaData.ParserVersion));
        JsonObject jResp = doHttpRequest(genReq("game/getSetting", params, null), resStatus);
        // A null response returns res with no result or retry flag set.
        if (jResp == null) {
            return res;
        } else if (!resStatus.isSuccessful()) {
            eLog.i("Http request failed! error msg [%s]", resStatus.message);
            return res.setRetry(false);
        }

        JsonElement dataElement = jResp.get("data");
        if (dataElement == null || !dataElement.isJsonObject()) {
            return res.setRetry(false);
        }
        JsonObject data = dataElement.getAsJsonObject();
        // This key is capitalised UpdateTimestamp, unlike the lowercase updateTimestamp read by
        // the reskin tasks.
        long timestampCloud = EJsonUtil.load(data,"UpdateTimestamp", 0L);
        UpdateItem uItem = EGlobal.getInstance().getUpdateCfg().getItem("EffectSetting");
        EPath pathSetting = EGlobal.getSettingRoot();
        if (timestampCloud == uItem.UpdateTimestamp && pathSetting.exists()) {
            eLog.i("No update!");
            return res.setResult(true);
        }
        String url = EJsonUtil.load(data, "url", "");
        if (TextUtils.isEmpty(url)) {
            return res.setRetry(false);
        }

        // getHttpCall and zipUpdateListener come from the base class. download must run before
        // update, and either returning false stops the task.
        ResFileUpdater fileUpdater = new ResFileUpdater(pathSetting, getHttpCall(url), zipUpdateListener);

        if (!fileUpdater.download()) {
            return res.setRetry(false);
        }

        if (!fileUpdater.update()) {
            return res.setRetry(false);
        }

        setStatus(CustomTaskStatus.UPDATES, 1);
        EGlobal.getInstance().getUpdateCfg().updateTimestamp(uItem, timestampCloud);

        return res.setResult(true);
    }
}
