/*
 * Downloads a prepared OkHttp call into an EPath, and derives a file suffix from a URL.
 */
package com.mirino.utils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {
    private static final ELog eLog = new ELog(HttpUtil.class);

    public static boolean download(Call call, EPath target) {
        eLog.i("Try download [%s] to [%s]", call.request().url().toString(), target.toString());
        boolean success = false;
        try {
            // execute() blocks the calling thread until the response arrives.
            Response response = call.execute();
            ResponseBody body = response.body();
            // An error status brings an error page, not the file.
            if (null == body || !response.isSuccessful()) {
                response.close();
                return false;
            }
            success = EFile.writeToFile(target, body.byteStream());
        } catch (Exception e) {
            eLog.e(e);
        } finally {
            // Any failure, whether an exception or a false result from writeToFile, deletes
            // whatever reached the target, so no partial file remains.
            if (!success && target.exists()) {
                target.remove();
            }
        }
        return success;
    }

    /**
     * 获取文件后缀名，非法文件后缀名返回def
     */
    public static String getSuffix(String url, String def) {
        if (null == url || url.length() < 4) {
            return def;
        }

        // Only four-char suffixes pass: "a.png" gives ".png", while "a.jpeg" or a URL ending in a
        // query string gives def.
        String suffix = url.substring(url.length() - 4);
        if (suffix.charAt(0) != '.')
            return def;

        return suffix;
    }
}
