/*
 * Per-class logger: the class's simple name is the tag, and AppCfg supplies that tag's threshold.
 * Every line goes out under MAIN_TAG as "[Tag] message". Each method prints only when its level is
 * at or above mLevel. Android priorities rise from VERBOSE to ERROR, so with mLevel INFO, d() is
 * dropped while i() prints.
 */
package com.mirino.utils;

import android.util.Log;

import com.mirino.beans.AppCfg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Formatter;

public class ELog {
    public final static int LEVEL_VERBOSE = Log.VERBOSE; // 打开全部日志
    public final static int LEVEL_DEBUG = Log.DEBUG; // 打开调试日志
    public final static int LEVEL_INFO  = Log.INFO;  // 关闭调试日志
    public final static int LEVEL_WARN  = Log.WARN;  // 只打印警告和错误
    public final static int LEVEL_ERROR = Log.ERROR; // 只打印错误

    public final static String MAIN_TAG = "EffectPlayer";
    private int mLevel;
    private String mTag;

    public ELog(Class<?> clazz) {
        mTag   = clazz.getSimpleName();
        mLevel = AppCfg.getInstance().getLogLevel(mTag);
    }

    /**
     * The format runs through Formatter, so the args must match the format's specifiers.
     */
    public void logPrint(int lvl, String format, Object... args) {
        Formatter fmt = new Formatter();
        String    msg = fmt.format(format, args).toString();
        Log.println(lvl, MAIN_TAG, String.format("[%s] %s", mTag, msg));
    }

    /**
     * A message longer than 4000 chars goes out in slices; for example, 9000 chars become lines of
     * 4000, 4000 and 1000.
     */
    public void logPrintAll(int lvl, String format, Object... args) {
        Formatter fmt = new Formatter();
        String    msg = fmt.format(format, args).toString();
        int       max = 4000;
        if (msg.length() > max) {
            // Split long messages into chunks that fit the logcat line limit
            for (int start = 0; start < msg.length(); start += max) {
                int len = Math.min(max, msg.length() - start);
                Log.println(lvl, MAIN_TAG, String.format("[%s] %s", mTag, msg.substring(start, start + len)));
            }
        } else {
            Log.println(lvl, MAIN_TAG, String.format("[%s] %s", mTag, msg));
        }
    }

    public void v(String format, Object... args) {
        if (mLevel > LEVEL_VERBOSE) return;
        logPrint(LEVEL_VERBOSE, format, args);
    }

    public void d(String format, Object... args) {
        if (mLevel > LEVEL_DEBUG) return;
        logPrint(LEVEL_DEBUG, format, args);
    }

    public void i(String format, Object... args) {
        if (mLevel > LEVEL_INFO) return;
        logPrint(LEVEL_INFO, format, args);
    }


    /**
     * Enabled at the debug threshold but printed at INFO priority, with chunking for long
     * messages.
     */
    public void all(String format, Object... args) {
        if (mLevel > LEVEL_DEBUG) return;

        logPrintAll(LEVEL_INFO, format, args);
    }

    public void w(String format, Object... args) {
        if (mLevel > LEVEL_WARN) return;
        logPrint(LEVEL_WARN, format, args);
    }

    public void e(String format, Object... args) {
        if (mLevel > LEVEL_ERROR) return;
        logPrint(LEVEL_ERROR, format, args);
    }

    /**
     * Prints the full stack trace as one ERROR line, with no chunking.
     */
    public void e(Throwable e) {
        if (mLevel > LEVEL_ERROR) return;

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        logPrint(LEVEL_ERROR, "AndroidRuntime Exception:\n%s",
                sw.toString());
    }

}
