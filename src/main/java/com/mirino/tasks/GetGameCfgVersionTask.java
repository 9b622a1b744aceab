/*
 * Refreshes the global lists of packages enabled for effects and for reskins from the game/list
 * endpoint, but only when the global game set says an update is needed. Each entry with a
 * non-empty packageName is sorted into either list or both, and a UserFiles directory named after
 * the package is created under the matching root. A null response is retried, while a request that
 * came back unsuccessful gives up.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.HttpResStatus;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetGameCfgVersionTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(GetGameCfgVersionTask.class);

    @Override
    public synchronized CustomTaskRes doTask() {
        final CustomTaskRes taskRes = new CustomTaskRes();
        if (!EGlobal.getInstance().getCsGames().needUpdate()) {
            return taskRes.setResult(true);
        }

        final HttpResStatus stat = new HttpResStatus();
        final JsonObject res = doHttpRequest(genReq("game/list", null, null), stat);
        if (res == null) {
            return taskRes;
        }

        if (!stat.isSuccessful()) {
            eLog.i("Http request failed! error msg [%s]", stat.message);
            // Not retried: CustomTask.run logs the give-up and reports FINISHED.
            return taskRes.setRetry(false);
        }

        JsonElement gamesEle = res.get("data");
        List<String> effectGames = new ArrayList<>();
        List<String> reskinGames = new ArrayList<>();
        if (gamesEle != null && gamesEle.isJsonArray()) {
            for (JsonElement e: gamesEle.getAsJsonArray()) {
                boolean effectEnabled;
                boolean reskinEnabled;

                if (!e.isJsonObject()) continue;

                final JsonObject gameObj = e.getAsJsonObject();
                final String packageName = EJsonUtil.load(gameObj, "packageName", "");
                if (TextUtils.isEmpty(packageName)) continue;
                // The fallbacks passed are 1 for enabled and 0 for reskinEnabled, so by default a
                // game gets effects but no reskin; only a loaded 1 enables, so a value of 2 does
                // not.
                effectEnabled = (EJsonUtil.load(gameObj, "enabled", 1) == 1);
                reskinEnabled = (EJsonUtil.load(gameObj, "reskinEnabled", 0) == 1);

                if (effectEnabled) {
                    effectGames.add(packageName);
                    final File gameDir = EGlobal.getEffectRoot().append("UserFiles").append(packageName).getFile();
                    if (!gameDir.exists()) {
                        gameDir.mkdirs();
                    }
                }

                if (reskinEnabled) {
                    reskinGames.add(packageName);
                    final File gameDir = EGlobal.getReskinRoot().append("UserFiles").append(packageName).getFile();
                    if (!gameDir.exists()) {
                        gameDir.mkdirs();
                    }
                }
            }
        }

        // Reached even when data is missing or not an array, in which case both lists passed are
        // empty.
        EGlobal.getInstance().getCsGames().updateEffectGames(effectGames);
        EGlobal.getInstance().getCsGames().updateReskinGames(reskinGames);
        return taskRes.setResult(true);
    }
}
