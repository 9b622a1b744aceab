/*
 * Posts the share id to meta/saveShare with optional client headers; it ends successfully when the
 * id is empty or the server accepts it.
 */
package com.mirino.tasks;

import android.text.TextUtils;
import android.util.Base64;

import com.mirino.beans.HttpResStatus;
import com.mirino.utils.ELog;
import com.mirino.utils.HashUtil;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public class UpdateAccountTask extends CustomHttpTask{
    private static final ELog eLog = new ELog(UpdateAccountTask.class);

    public String mCsid;
    public String mUid;
    public String mToken;
    public String mPackage;

    public UpdateAccountTask(String csid, String uid, String pkg) {
        mCsid = csid;
        mUid = uid;
        mPackage = pkg;
    }

    /**
     * With a uid, adds three headers: the uid in Base64 without line breaks, the current time in
     * milliseconds, and a SHA-256 of uid, "-" and that time; e.g. uid "u1" at 1000 hashes
     * "u1-1000". A set token goes into Authorization unchanged.
     */
    private Request genReq(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("csid", mCsid);

        Map<String, String> headerMap = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(mUid)) {
            String client = Base64.encodeToString(mUid.getBytes(), Base64.NO_WRAP);
            long timestamp = new Date().getTime();
            String token = HashUtil.getSHA256(mUid + "-" + timestamp, false);
            headerMap.put("x-request-client", client);
            headerMap.put("x-request-timestamp", String.valueOf(timestamp));
            headerMap.put("x-request-token", token);
        }
        if (!TextUtils.isEmpty(mToken)) {
            headerMap.put("Authorization", mToken);
        }

        return genReq(url, params, headerMap);
    }

    @Override
    public CustomTaskRes doTask() {
        eLog.d("csid = [%s]", mCsid);
        CustomTaskRes taskRes = new CustomTaskRes();
        // An empty csid means there is nothing to save, which counts as success.
        if (TextUtils.isEmpty(mCsid)) {
            return taskRes.setResult(true);
        }

        HttpResStatus resStatus = new HttpResStatus();

        JsonObject data = doHttpRequest(genReq("meta/saveShare"), resStatus);

        // Http request failed, try again next time.
        if (data == null) {
            return taskRes;
        }
        // A null reply returns the bare result for a later try, while a reply that reports failure
        // is logged and not retried.
        if (!resStatus.isSuccessful()) {
            eLog.w("Http request for [csid:%s] failed! error msg [%s]", mCsid, resStatus.message);
            return taskRes.setRetry(false);
        }

        return taskRes.setResult(true);
    }
}
