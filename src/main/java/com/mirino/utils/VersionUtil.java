/*
 * Compares dotted numeric versions part by part, optionally after a regex pulls the first
 * version-like run out of free text.
 */
package com.mirino.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtil {
    private static final Pattern sVersionPattern = Pattern.compile(
            "\\d+(\\.\\d+)*"
    );

    public static String findVersionStr(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        // find returns the first match: "app v2.10.3-beta" gives "2.10.3", and "1." gives "1",
        // since a dot needs digits after it.
        Matcher matcher = sVersionPattern.matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }
    /**
     * 从字符串中提取版本号进行比较
     */
    public static int versionCompareRaw(String a, String b) {
        return versionCompare(findVersionStr(a), findVersionStr(b));
    }

    /**
     * 比较两个点分格式版本号大小，e.g.: 3.3.3
     *
     * @return 如果A>B，返回1；
     * 如果A=B，返回0；
     * 如果A<B，返回-1；
     */
    public static int versionCompare(String versionA, String versionB) {
        // Reference check: true when both are null or the same instance; equal but distinct
        // strings go on to the part comparison.
        if (versionA == versionB) {
            return 0;
        }
        if (versionA == null && versionB != null) {
            return -1;
        }
        if (versionA != null && versionB == null) {
            return 1;
        }
        // Every part must be numeric, otherwise parseLong throws. Callers with free text go
        // through versionCompareRaw.
        String[] versionsA = versionA.split("\\.");
        String[] versionsB = versionB.split("\\.");
        int len            = Math.min(versionsA.length, versionsB.length);
        // Parts compare numerically, so "1.10" beats "1.9"; a part beyond the range of long
        // throws.
        for (int i = 0; i < len; i++) {
            long compA = Long.parseLong(versionsA[i]);
            long compB = Long.parseLong(versionsB[i]);
            if (Long.compare(compA, compB) != 0) {
                return Long.compare(compA, compB);
            }
        }
        // All shared parts are equal, so the longer version wins: "1.2" vs "1.2.0" gives -1.
        return Integer.compare(versionsA.length, versionsB.length);
    }
}
