/*
 * Refreshes one package's keymap configuration directly from a CDN URL, with no metadata request.
 * The file is always downloaded to the updater's temporary path first. Its
 * MetaData.CloudUpdateTimeUTC string is then compared with the installed file's. Only a differing
 * value installs it; otherwise the temporary file is removed.
 */
package com.mirino.tasks;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ResFileUpdater;
import com.google.gson.JsonElement;

import java.util.Objects;

public class UpdateKmmCfgTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateKmmCfgTask.class);
    /**
     * Sent as the parserver query value, e.g. 17 gives "...cfg?parserver=17".
     */
    public int mParserVersion = 17;

    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes res = new CustomTaskRes();
        if (!EGlobal.getInstance().getCsGames().isEffectSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }
        String url = "https://cdn.example/content_keymap/" + this.mPackage + ".cfg?parserver=" + this.mParserVersion;
        EPath pathDst = EGlobal.getInstance().getKmmCfgPath(this.mPackage, false);
        ResFileUpdater updater = new ResFileUpdater(pathDst, getHttpCall(url), null);
        if (!updater.download()) {
            return res.setRetry(false);
        }
        String localTime = readUpdateTimeStr(pathDst);
        String cloudTime = readUpdateTimeStr(updater.getPathTmp());
        // Both strings are read with readUpdateTimeStr, so any difference, including one side
        // being "", counts as an update.
        if (!Objects.equals(localTime, cloudTime)) {
            if (!updater.update()) {
                return res.setRetry(false);
            }
            setStatus(CustomTaskStatus.UPDATES, 1);
        } else {
            updater.getPathTmp().remove();
            eLog.i("No kmm update for [%s]!", this.mPackage);
        }
        return res.setResult(true);
    }

    /**
     * Returns "" when the path is null or missing, the JSON cannot be loaded or is not an object,
     * or MetaData or its CloudUpdateTimeUTC entry is absent.
     */
    private String readUpdateTimeStr(EPath path) {
        JsonElement root;
        JsonElement metaData = null;
        if (!(path == null || !path.exists() || (root = EJsonUtil.loadCfgJson(path)) == null || !root.isJsonObject())) {
            metaData = root.getAsJsonObject().get("MetaData");
        }
        if (metaData != null && metaData.isJsonObject()) {
            return EJsonUtil.load(metaData.getAsJsonObject(), "CloudUpdateTimeUTC", "");
        }
        return "";
    }
}
