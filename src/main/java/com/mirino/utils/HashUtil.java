/*
 * Hashes strings with MD5 or SHA-256 and returns the digest as hex, uppercase unless asked
 * otherwise, so 32 chars for MD5 and 64 for SHA-256; null input or a missing algorithm gives "".
 */
package com.mirino.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public static String getMD5(String input) {
        if (input == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text gives the same hash
            // only where that charset matches.
            md.update(input.getBytes());
            return StringUtil.toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getSHA256(String input) {
        return getSHA256(input, true);
    }

    public static String getSHA256(String input, boolean uppercaseHex) {
        if (input == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes());
            return StringUtil.toHexString(md.digest(), uppercaseHex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
