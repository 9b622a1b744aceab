/*
 * Reports a csid with a GET to meta/saveShare that carries the csid as a query parameter. doTask
 * reports success without sending anything when effects aren't supported for the package or the
 * csid is empty. Otherwise genReq adds signed client headers like AuthHeaderTask's. A reply whose
 * status isn't successful is logged and marked as not to retry.
 */
package com.mirino.tasks;

import android.text.TextUtils;
import android.util.Base64;

import com.mirino.beans.HttpResStatus;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.HashUtil;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public class ApplyCsidTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(ApplyCsidTask.class);

    public String mCsid;
    public String mUid;
    public String mToken;
    public String mPackage;

    public ApplyCsidTask(String csid, String uid, String pkg) {
        mCsid = csid;
        mUid = uid;
        mPackage = pkg;
    }

    private Request genReq(String path) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("csid", mCsid);

        Map<String, String> headers = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(mUid)) {
            // The client header is the uid in Base64. The token is the SHA-256 of the uid, a dash
            // and the current time in milliseconds, so uid abc at time 1000 hashes abc-1000.
            String uidBase64 = Base64.encodeToString(mUid.getBytes(), Base64.NO_WRAP);
            long wantTs = (new Date()).getTime();
            String wantToken = HashUtil.getSHA256(mUid + "-" + wantTs, false);

            headers.put("x-request-client", uidBase64);
            headers.put("x-request-timestamp", String.valueOf(wantTs));
            headers.put("x-request-token", wantToken);
        }
        if (!TextUtils.isEmpty(mToken)) {
            headers.put("Authorization", mToken);
        }

        return genReq(path, params, headers);
    }

    @Override
    public CustomTaskRes doTask() {
        eLog.d("csid = [%s]", mCsid);

        CustomTaskRes custRet = new CustomTaskRes();

        if (!EGlobal.getInstance().getCsGames().isEffectSupported(mPackage)) {
            return custRet.setResult(true);
        }

        if (TextUtils.isEmpty(mCsid)) {
            return custRet.setResult(true);
        }

        HttpResStatus stat = new HttpResStatus();
        JsonObject res = doHttpRequest(genReq("meta/saveShare"), stat);
        // When no JSON object comes back, from a network error or a non-object body, the result is
        // returned without setting any flag.
        if (res == null) {
            return custRet;
        }

        if (!stat.isSuccessful()) {
            eLog.w("Http request for [csid:%s] failed! error msg [%s]", mCsid, stat.message);
            return custRet.setRetry(false);
        }

        return custRet.setResult(true);
    }
}
