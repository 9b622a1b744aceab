/*
 * Makes sure the global API version is set, skipping the request when one is already held. A null
 * response keeps the default result, so CustomTask.run retries; a response lacking a version field
 * throws, which run also treats as a retryable failure.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.HttpResStatus;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.google.gson.JsonObject;

public class GetApiVersionTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(GetApiVersionTask.class);

    @Override
    public synchronized CustomTaskRes doTask() {
        eLog.d(" ");
        CustomTaskRes taskRes = new CustomTaskRes();
        if (!TextUtils.isEmpty(EGlobal.getInstance().getApiVersion())) {
            eLog.d("api version: %s", EGlobal.getInstance().getApiVersion());
            return taskRes.setResult(true);
        }

        final HttpResStatus stat = new HttpResStatus();
        final JsonObject res = doHttpRequest(genReq("getVersionInfo", null, null), stat);
        if (res == null) {
            return taskRes;
        }

        EGlobal.getInstance().setApiVersion(res.get("version").getAsString());
        return taskRes.setResult(true);
    }
}
