/*
 * Looks up the account user id for a bearer token against a fixed HTTPS host and stores it in the
 * public mUserId field, where listeners handed this task can read it after success. A missing
 * token, a failed call or an expired or invalid token all return a not-successful result that
 * still asks for retry, so CustomTask.run schedules another attempt while retries remain.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.pojo.UserInfoResponse;
import com.mirino.utils.ELog;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class GetNowggUserInfoTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(GetNowggUserInfoTask.class);

    private String mNowggToken;

    public String mUserId;

    public GetNowggUserInfoTask(String token) {
        mNowggToken = token;
    }

    @Override
    protected HttpUrl.Builder getHttpUrlBuilder() {
        final HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https").host("accounts.example").port(443);
        return urlBuilder;
    }

    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes taskRes = new CustomTaskRes();
        if (TextUtils.isEmpty(mNowggToken)) {
            return taskRes.setResult(false);
        }

        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + mNowggToken);
        Response resp = null;

        Request req = genReq("accounts/users/v1/userinfo", null, headers);
        try {
            synchronized (this) {
                // The call is stored under this task's monitor, but execute runs outside it so the
                // lock is not held during the network wait.
                mCall = mHttpClient.newCall(req);
            }
            resp = mCall.execute();
        } catch (Exception e) {
            eLog.e(e);
        }

        if (resp == null || !resp.isSuccessful()) {
            eLog.w("Http request for user info failed! response is null or not successful!");
            if (resp != null) {
                // Closed here because the body is never read on this path.
                resp.close();
            }
            return taskRes;
        }

        try {
            // string reads the whole body and closes it, so the success path needs no separate
            // close.
            final String body = resp.body().string();
            eLog.i("response info:\n%s", body);

            final UserInfoResponse userInfo = new Gson().fromJson(body, UserInfoResponse.class);
            if (!userInfo.isSuccess() && ("EXPIRED_TOKEN".equals(userInfo.getCode()) ||
                    "INVALID_TOKEN".equals(userInfo.getCode()))) {
                eLog.w("Http request for user info failed! token is expired or invalid!");
                return taskRes;
            }

            if (userInfo.getUserData() != null) {
                // With no user data the task still succeeds and mUserId keeps its earlier value,
                // null on a fresh task.
                mUserId = userInfo.getUserData().userId;
            }
        } catch (Exception e) {
            // An unreadable or empty body is a retryable failure, as a failed request is.
            e.printStackTrace();
            return taskRes;
        }
        return taskRes.setResult(true);
    }
}
