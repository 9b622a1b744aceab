/*
 * Rebuilds one package's Gfilter configuration from the filter/getFilterClinet response instead of
 * downloading files. The response data is parsed into mGfilterCfg, and each UI entry's remote icon
 * URL is moved into IconUrl. The cloud timestamp is then compared with the user UpdateItem
 * "GfilterCfg_" plus the package. On a change it writes params text to the .filter path and, with
 * UID sync, a JSON map to the .cfg path, storing the timestamp last.
 */
package com.mirino.tasks;

import com.mirino.beans.GfilterCfg;
import com.mirino.beans.GfilterUI;
import com.mirino.beans.HttpResStatus;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.HttpUtil;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UpdateGfilterCfgTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateGfilterCfgTask.class);
    /**
     * Public and filled by doTask, so the parsed UI list with IconUrl set stays on the task object
     * after doTask returns.
     */
    public final GfilterCfg mGfilterCfg = new GfilterCfg();

    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes res = new CustomTaskRes();
        if (!EGlobal.getInstance().getCsGames().isFilterSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }
        HttpResStatus httpRes = new HttpResStatus();
        JsonObject json = doHttpRequest(genReq("filter/getFilterClinet"), httpRes);
        if (json == null) {
            return res;
        }
        if (!httpRes.isSuccessful()) {
            eLog.w("Http request for [%s] failed! error msg [%s]", this.mPackage, httpRes.message);
            return res.setRetry(false);
        }
        eLog.i("filter/getFilterClinet json [%s]", json.toString());
        JsonElement data = json.get("data");
        if (data == null || !data.isJsonObject()) {
            return res.setRetry(false);
        }
        if (!this.mGfilterCfg.load(data)) {
            return res.setRetry(false);
        }
        // Icon is copied to IconUrl before setIcon replaces it with a name built from Id plus the
        // suffix getSuffix takes from the URL. ".png" is passed as the fallback.
        for (GfilterUI ui : this.mGfilterCfg.mUiList) {
            String icon = ui.Id + HttpUtil.getSuffix(ui.Icon, ".png");
            ui.IconUrl = ui.Icon;
            ui.setIcon(icon);
        }
        // Uses getUpdateCfgUser with the same key as UpdateModCfgTask.updateFilter, so the two
        // tasks share one stored timestamp per package.
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem("GfilterCfg_" + this.mPackage);

        EPath pathUid = EGlobal.getInstance().getGfilterCfgPath(this.mPackage, ".cfg", false);
        EPath pathDst = EGlobal.getInstance().getGfilterCfgPath(this.mPackage, ".filter", true);
        eLog.d("[%s] local:[%s], cloud:[%s]", this.mPackage, String.valueOf(item.UpdateTimestamp), String.valueOf(this.mGfilterCfg.metaData.UpdateTimestamp));
        if (this.mGfilterCfg.metaData.UpdateTimestamp == item.UpdateTimestamp && pathDst.exists() && (!EGlobal.getInstance().isSyncUid() || pathUid.exists())) {
            eLog.i("No gfilter update for [%s]!", this.mPackage);
            return res.setResult(true);
        }
        ResFileUpdater updaterDst = new ResFileUpdater(pathDst, null, null);
        updaterDst.prepare();
        // The text goes to getPathDst after prepare, and then update() is called. A failing write
        // or update returns the bare result without storing the timestamp.
        if (!EFile.writeToFile(updaterDst.getPathDst(), this.mGfilterCfg.toParamsString())) {
            return res;
        }
        if (!updaterDst.update()) {
            return res;
        }
        int updated = 1;
        if (EGlobal.getInstance().isSyncUid()) {
            ResFileUpdater updaterUid = new ResFileUpdater(pathUid, null, null);
            updaterUid.prepare();
            if (!EFile.writeToFile(updaterUid.getPathDst(), EJsonUtil.mapToJsonStr(this.mGfilterCfg.toJsonMap()))) {
                return res;
            }
            if (!updaterUid.update()) {
                return res;
            }
            updated = 2;
        }
        // Reports 1 file updated, or 2 when the .cfg copy was also written.
        setStatus(CustomTaskStatus.UPDATES, updated);
        EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, this.mGfilterCfg.metaData.UpdateTimestamp);
        return res.setResult(true);
    }
}
