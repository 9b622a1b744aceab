/*
 * Two hooks on zip entry names: one returns a string for a name, the other a boolean.
 */
package com.mirino.utils;

public interface ZipExtractInterceptor {
    String prepareExtract(String origEntryName);
    boolean filterExtract(String currEntryName);
}
