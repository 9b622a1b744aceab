/*
 * Refreshes one package's effect-event configuration from the server. doTask asks
 * effect/getEffectEventFile for metadata and first copies its Enabled flag into the local
 * EventData file. It then compares the cloud UpdateTimestamp with the stored UpdateItem named
 * "EventsCfg_" plus the package. On a mismatch or a missing file, it downloads the event file and,
 * when UID sync is on, the Effects archive. The archive is installed before the event file, and
 * the timestamp is recorded only after both succeed.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.EventData;
import com.mirino.beans.HttpResStatus;
import com.mirino.beans.UpdateItem;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UpdateEventsCfgTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateEventsCfgTask.class);

    @Override
    public CustomTaskRes doTask() {
        eLog.d("[%s] = [%s]", this.mPackage, this.mVersion);
        CustomTaskRes res = new CustomTaskRes();
        // Packages without effect support end as a success, so nothing is fetched or written for
        // them.
        if (!EGlobal.getInstance().getCsGames().isEffectSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }
        HttpResStatus httpRes = new HttpResStatus();
        JsonObject json = doHttpRequest(genReq("effect/getEffectEventFile"), httpRes);
        if (json == null) {
            return res;
        }
        if (!httpRes.isSuccessful()) {
            eLog.w("Http request for [%s] failed! error msg [%s]", this.mPackage, httpRes.message);
            return res.setRetry(false);
        }
        eLog.d("effect/getEffectEventFile json response:[%s]", json.toString());
        JsonElement data = json.get("data");
        if (data == null || !data.isJsonObject()) {
            return res.setRetry(false);
        }
        long timestampCloud = EJsonUtil.load(data.getAsJsonObject(), "UpdateTimestamp", 0L);
        UpdateItem item = EGlobal.getInstance().getUpdateCfg().getItem("EventsCfg_" + this.mPackage);

        EPath pathDst = EGlobal.getInstance().getEventCfgPath(this.mPackage, true);
        EPath pathUid = EGlobal.getInstance().getPath("Effects", this.mPackage, null, false);

        EPath eventDataPath = EGlobal.getInstance().getEventDataPath(this.mPackage, true);
        EventData event = new EventData();
        event.load(eventDataPath);
        boolean enabled = EJsonUtil.load(data.getAsJsonObject(), "Enabled", true);
        // The Enabled flag is synced on every run, before the timestamp check, so a server toggle
        // applies even when the event file is unchanged. A missing field counts as true.
        if (event.Enabled != enabled) {
            ResFileUpdater updater = new ResFileUpdater(eventDataPath, null, null);
            updater.prepare();
            eLog.i("Change [%s] effect state to [%s]", this.mPackage, String.valueOf(enabled));
            event.Enabled = enabled;
            // The edited EventData is saved to the updater's temporary path, and update(true) runs
            // only if that save succeeds. Either failure returns the bare result.
            if (!event.save(updater.getPathTmp()) || !updater.update(true)) {
                return res;
            }
            setStatus(CustomTaskStatus.UPDATES, 1);
        }
        eLog.d("[%s] local:[%s], cloud:[%s]", this.mPackage, String.valueOf(item.UpdateTimestamp), String.valueOf(timestampCloud));
        // Skips only when all conditions hold, e.g. local 1700 equals cloud 1700, the event file
        // exists, and UID sync is off or the Effects path exists. A missing file forces a fetch
        // even when the timestamps are equal.
        if (timestampCloud == item.UpdateTimestamp && pathDst.exists() && (!EGlobal.getInstance().isSyncUid() || pathUid.exists())) {
            eLog.i("No events update for [%s]!", this.mPackage);
            return res.setResult(true);
        }
        String urlEvent = EJsonUtil.load(data.getAsJsonObject(), "EffectEventUrl", "");
        String urlUid = EJsonUtil.load(data.getAsJsonObject(), "EffectConfigUrl", "");
        if (TextUtils.isEmpty(urlEvent)) {
            return res.setRetry(false);
        }
        ResFileUpdater updaterEvent = new ResFileUpdater(pathDst, getHttpCall(urlEvent), null);
        if (!updaterEvent.download()) {
            return res;
        }
        int updated = 0;
        if (EGlobal.getInstance().isSyncUid()) {
            // The archive is downloaded and installed before the already-downloaded event file is
            // installed. A failure here leaves the installed event file and the stored timestamp
            // as they were.
            ResFileUpdater updaterUid = new ResFileUpdater(pathUid, getHttpCall(urlUid), this.zipUpdateListener);
            if (!updaterUid.download()) {
                return res.setRetry(false);
            }
            if (!updaterUid.update()) {
                return res.setRetry(false);
            }
            updated = 1;
        }
        // The count is 2 with UID sync and 1 without. The timestamp is stored last, so any earlier
        // failure leaves the mismatch for the next run.
        if (updaterEvent.update()) {
            setStatus(CustomTaskStatus.UPDATES, updated + 1);
            EGlobal.getInstance().getUpdateCfg().updateTimestamp(item, timestampCloud);
            return res.setResult(true);
        } else {
            return res.setRetry(false);
        }
    }
}
