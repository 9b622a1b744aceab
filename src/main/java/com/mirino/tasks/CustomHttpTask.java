/*
 * Base for tasks that talk to the configured server over HTTP. The request builders join
 * getHttpUrlBuilder's base with a slash-separated path and skip empty query parameters and
 * headers. doHttpRequest, doHttpRequestNoResponse and doHttpDownload store their Call in mCall
 * under the instance lock, so canncel() can abort it from another thread. All instances share one
 * lazily created OkHttpClient. The zip interceptors and listener let a ResFileUpdater download
 * into download.zip and extract it, skipping entries with .. segments or Mac metadata and
 * stripping the top folder.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.AppCfg;
import com.mirino.beans.CsCfg;
import com.mirino.beans.HttpResStatus;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.HttpUtil;
import com.mirino.utils.ResFileUpdater;
import com.mirino.utils.ZipExtractInterceptor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class CustomHttpTask extends CustomTask {
    /**
     * Content type for genPostJsonReq bodies.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final ELog eLog = new ELog(CustomHttpTask.class);
    /**
     * Shared by every instance and created on first use under mLock.
     */
    private static OkHttpClient sHttpClient = null;
    private static final Boolean mLock = Boolean.TRUE;
    protected final OkHttpClient mHttpClient;
    /**
     * The most recent call started by this task, guarded by the instance lock. canncel() cancels
     * only this one.
     */
    protected Call mCall;

    /**
     * Accepts a zip entry unless it is null, has a .. segment when split on / or \, starts with a
     * blacklisted name, or ends in one after its last /. For example a/../b, __MACOSX/x and
     * img/.DS_Store are rejected, while img/a.png is kept.
     */
    protected ZipExtractInterceptor extractFilterInterceptor = new ZipExtractInterceptor() {
        final String[] blackList = new String[] {
                "__MACOSX", ".DS_Store"
        };
        @Override
        public boolean filterExtract(String entryName) {
            if (entryName == null) {
                return false;
            }
            for (String segment : entryName.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    eLog.w("Ignore [%s] in zip!", entryName);
                    return false;
                }
            }
            for (String black: blackList) {
                if (entryName.startsWith(black)) {
                    eLog.i("Ignore [%s] in zip!", entryName);
                    return false;
                }
                int pos = entryName.lastIndexOf('/');
                if (pos >= 0) {
                    if (black.equals(entryName.substring(pos +1))) {
                        eLog.i("Ignore [%s] in zip!", entryName);
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public String prepareExtract(String zipEntry) {
            return zipEntry;
        }
    };
    protected ZipExtractInterceptor extractParentInterceptor = new ZipExtractInterceptor() {

        @Override
        public boolean filterExtract(String zipEntry) {
            // Uses the same rules as extractFilterInterceptor.
            return extractFilterInterceptor.filterExtract(zipEntry);
        }

        @Override
        public String prepareExtract(String zipEntry) {
            // Drops everything up to the first /, so root/img/a:b.png becomes img/a_b.png, and an
            // entry with no / keeps its name. Then each of ?*"<>|: is replaced with _.
            int pos = zipEntry.indexOf('/');
            if (pos >= 0) {
                zipEntry = zipEntry.substring(pos + 1);
            }
            return zipEntry.replaceAll("[\\?\\*\"<>|:]", "_");
        }
    };
    protected ResFileUpdater.ResFileUpdateListener zipUpdateListener = new ResFileUpdater.ResFileUpdateListener() {

        @Override
        public boolean beforeDownload(ResFileUpdater updater) {
            // Any download.zip left from an earlier run is removed first.
            EPath dstPath = updater.getPathTmp().clone().append("download.zip");
            EFile.remove(dstPath);
            updater.setDstFile(dstPath);
            return true;
        }

        @Override
        public boolean afterDownload(ResFileUpdater updater, boolean result) {
            // A failed download is not extracted.
            if (!result) {
                return true;
            }

            EPath tmpFile = updater.getPathDst();

            // The archive at the updater's destination is unpacked through
            // extractParentInterceptor.
            return EFile.zipExtract(tmpFile, null, extractParentInterceptor, updater.getCallUrl());
        }
    };

    {
        // This is an instance initializer, so every subclass has the shared client before its own
        // constructor runs.
        mHttpClient = getHttpClient(null);
    }

    private OkHttpClient getHttpClient(OkHttpClient httpClient) {
        // A client passed in is used as is; the only call here passes null.
        if (httpClient != null) {
            return httpClient;
        }

        if (sHttpClient == null) {
            synchronized (mLock) {
                if (sHttpClient == null) {
                    sHttpClient = new OkHttpClient();
                }
            }
        }
        return sHttpClient;
    }

    @Override
    public synchronized void canncel() {
        // Cancelling is synchronized with call creation, so it sees the newest mCall.
        super.canncel();
        if (mCall != null) {
            mCall.cancel();
        }
    }

    protected HttpUrl.Builder getHttpUrlBuilder() {
        HttpUrl.Builder hb = new HttpUrl.Builder();
        CsCfg cs = EGlobal.getInstance().getCsCfg();
        // The base URL is the config's scheme, host and port plus an api segment; subclasses may
        // replace it.
        hb.scheme(cs.mScheme).host(cs.mHost).port(cs.mPort).addPathSegment("api");
        return hb;
    }

    protected JsonObject doHttpRequest(Request req, HttpResStatus status) {
        JsonObject result = null;
        // At the verbose level the whole request, headers included, is logged. Above that, only the
        // URL is logged.
        if (AppCfg.getInstance().getLogLevel(CustomHttpTask.class.getSimpleName()) <= ELog.LEVEL_VERBOSE) {
            eLog.v("Http Request [%s]", req.toString());
        } else {
            eLog.d("Http Request [%s]", req.url().toString());
        }

        String body = null;
        try {
            Call call;
            synchronized (this) {
                call = mCall = mHttpClient.newCall(req);
            }
            // executed outside the lock so that canncel() can interrupt it
            Response response = call.execute();
            if (response == null) {
                eLog.e("Response is null!");
                return null;
            }
            status.respenseCode = response.code();
            // A non-2xx reply still has its body read and parsed. An exception here is logged and
            // leaves body null.
            body = response.body().string();
        } catch (Exception err) {
            eLog.e(err);
        }
        // After a network or read failure, status holds at most the response code and is not
        // loaded.
        if (body == null) {
            return null;
        }
        JsonElement element = null;
        try {
            element = JsonParser.parseString(body);
            // A body that parses to an array or a primitive leaves result null, and status is then
            // loaded from null.
            if (element != null && element.isJsonObject()) {
                result = element.getAsJsonObject();
            }
        } catch (JsonParseException err) {
            eLog.e(err);
        }

        status.load(result);

        if (!status.isSuccessful()) {
            eLog.w("Http Raw Resp [" + body + "]");
        }

        return result;
    }

    /**
     * Only logs the outcome. status is never filled in, and the body is not read but closed.
     */
    protected void doHttpRequestNoResponse(Request req, HttpResStatus status) {
        if (AppCfg.getInstance().getLogLevel(CustomHttpTask.class.getSimpleName()) <= ELog.LEVEL_VERBOSE) {
            eLog.v("Http Request NoResponse [%s]", req.toString());
        } else {
            eLog.d("Http Request NoResponse [%s]", req.url().toString());
        }

        try {
            Call call;
            synchronized (this) {
                call = mCall = mHttpClient.newCall(req);
            }
            Response response = call.execute();
            if (response == null) {
                eLog.e("Response is null!");
                return;
            }
            // Only the code is read: closing releases the connection.
            response.close();

            // isSuccessful checks only the code, 200 to 299, so it still works after close.
            if (!response.isSuccessful()) {
                eLog.e("Response failed!");
                return;
            }

            eLog.i("http request success!");

        } catch (Exception err) {
            eLog.e(err);
        }

    }

    protected Call getHttpCall(String url) {
        Request req = new Request.Builder().url(url).build();
        return getHttpCall(req);
    }

    /**
     * Returns the new call, which is also stored in mCall.
     */
    protected Call getHttpCall(Request req) {
        synchronized (this) {
            mCall = mHttpClient.newCall(req);
            return mCall;
        }
    }

    protected boolean doHttpDownload(Request req, EPath dstPath) {

        // Storing the call in mCall lets canncel() abort the download.
        getHttpCall(req);
        return HttpUtil.download(mCall, dstPath);
    }

    protected Request genReq(String path, Map<String, String> query, Map<String, String> headers) {
        HttpUrl.Builder hb = getHttpUrlBuilder();
        // addPathSegments splits on /, so meta/saveShare becomes base/api/meta/saveShare.
        hb.addPathSegments(path);
        if (query != null) {
            for (Map.Entry<String, String> kv : query.entrySet()) {
                // Null or empty keys and values are skipped with a warning rather than sent.
                if (TextUtils.isEmpty(kv.getKey()) || TextUtils.isEmpty(kv.getValue())) {
                    eLog.w("Invalid parameter: [%s] = [%s]", kv.getKey(), kv.getValue());
                    continue;
                }
                hb.addQueryParameter(kv.getKey(), kv.getValue());
            }
        }

        Request.Builder rb = new Request.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> kv: headers.entrySet()) {
                if (TextUtils.isEmpty(kv.getKey()) || TextUtils.isEmpty(kv.getValue())) {
                    eLog.w("Invalid header: [%s] = [%s]", kv.getKey(), kv.getValue());
                    continue;
                }
                // header() replaces any earlier header of the same name.
                rb.header(kv.getKey(), kv.getValue());
            }
        }
        // No method is set, so the request is a GET.
        rb.url(hb.build());
        return rb.build();
    }

    protected Request genPostFormDataReq(String path, Map<String, String> headers, Map<String, String> params) {

        final FormBody.Builder formBodyBuilder = new FormBody.Builder();

        for (String key: params.keySet()) {
            String value = params.get(key);
            // Unlike genReq, empty or null values are kept and sent as empty fields.
            if (TextUtils.isEmpty(value)){
                value = "";
            }
            formBodyBuilder.add(key, value);
        }

        return genPostReq(path, headers, formBodyBuilder.build());
    }

    protected Request genPostJsonReq(String path, Map<String, String> headers, String json) {
        // The string is encoded in the UTF-8 charset that JSON declares.
        RequestBody body = RequestBody.create(json, JSON);
        return genPostReq(path, headers, body);
    }

    /**
     * Filters headers the same way as genReq, but posts the given body and adds no query string.
     */
    protected Request genPostReq(String path, Map<String, String> headers, RequestBody body) {
        HttpUrl.Builder hb = getHttpUrlBuilder();
        hb.addPathSegments(path);

        Request.Builder rb = new Request.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                if (TextUtils.isEmpty(kv.getKey()) || TextUtils.isEmpty(kv.getValue())) {
                    eLog.w("Invalid header: [%s] = [%s]", kv.getKey(), kv.getValue());
                    continue;
                }
                rb.header(kv.getKey(), kv.getValue());
            }
        }
        rb.post(body);
        rb.url(hb.build());
        return rb.build();
    }
}
