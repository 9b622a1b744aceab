/*
 * Downloads the shared Gfilter asset archive, which is not tied to any package. doTask fetches
 * metadata from filter/getFilterAssetsClinet and compares its UpdateTimestamp with the stored
 * "GfilterAssets" item. When they differ, or the Assets folder under the Gfilter root is missing,
 * it downloads ZipUrl and installs it through ResFileUpdater with zipUpdateListener.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.HttpResStatus;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UpdateGfilterAssetsTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(UpdateGfilterAssetsTask.class);

    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes res = new CustomTaskRes();
        HttpResStatus httpRes = new HttpResStatus();
        JsonObject json = doHttpRequest(genReq("filter/getFilterAssetsClinet", null, null), httpRes);
        if (json == null) {
            return res;
        }
        if (!httpRes.isSuccessful()) {
            eLog.w("Http request for [GfilterAssets] failed! error msg [%s]", httpRes.message);
            return res.setRetry(false);
        }
        JsonElement data = json.get("data");
        if (data == null || !data.isJsonObject()) {
            return res.setRetry(false);
        }
        long timestampCloud = EJsonUtil.load(data.getAsJsonObject(), "UpdateTimestamp", 0L);
        UpdateItem item = EGlobal.getInstance().getUpdateCfg().getItem("GfilterAssets");
        EPath pathDst = EGlobal.getGfilterRoot().append("Assets");
        // Either condition triggers a fetch. For example, a cloud value of 0 and a stored value of
        // 0 with no Assets folder still downloads, because a missing UpdateTimestamp reads as 0L.
        if (timestampCloud != item.UpdateTimestamp || !pathDst.exists()) {
            String zipUrl = EJsonUtil.load(data.getAsJsonObject(), "ZipUrl", "");
            if (TextUtils.isEmpty(zipUrl)) {
                return res.setRetry(false);
            }
            ResFileUpdater updater = new ResFileUpdater(pathDst, getHttpCall(zipUrl), this.zipUpdateListener);
            if (!updater.download()) {
                return res.setRetry(false);
            }
            if (updater.update()) {
                setStatus(CustomTaskStatus.UPDATES, 1);
                // The timestamp is stored only after update() succeeds, so a failed install keeps
                // the old value and the next run still sees the mismatch.
                EGlobal.getInstance().getUpdateCfg().updateTimestamp(item, timestampCloud);
                return res.setResult(true);
            } else {
                return res.setRetry(false);
            }
        } else {
            eLog.i("No update!");
            return res.setResult(true);
        }
    }
}
