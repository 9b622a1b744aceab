/*
 * Base for HTTP tasks that sign their requests: genReq and genPostReq pass their headers through
 * appendAuthHeader before building. genPostJsonReq adds nothing itself. The base builds the JSON
 * body and calls genPostReq, which dispatches back here, so JSON posts get the headers too.
 */
package com.mirino.tasks;

import android.text.TextUtils;
import android.util.Base64;

import com.mirino.utils.EGlobal;
import com.mirino.utils.HashUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class AuthHeaderTask extends CustomHttpTask {

    public String mUid;
    public String mToken;

    private Map<String, String> appendAuthHeader(Map<String, String> headers) {
        // A null map is replaced, so callers may pass no headers.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        // An empty uid falls back to the global one. If that is empty too, the three signed
        // headers are skipped and only Authorization may be sent.
        if (TextUtils.isEmpty(mUid)) {
            mUid = EGlobal.getInstance().getUid();
        }
        if (!TextUtils.isEmpty(mUid)) {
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
        return headers;
    }

    @Override
    public Request genReq(String path, Map<String, String> query, Map<String, String> headers) {
        return super.genReq(path, query, appendAuthHeader(headers));
    }

    @Override
    protected Request genPostReq(String path, Map<String, String> headers, RequestBody postBody) {
        return super.genPostReq(path, appendAuthHeader(headers), postBody);
    }

    @Override
    protected Request genPostJsonReq(String path, Map<String, String> headers, String json) {
        return super.genPostJsonReq(path, headers, json);
    }
}
