/*
 * Kinds of source an audio track can be loaded from.
 */
package com.nornetra.bbclearningenglish.audioplayer;

public enum DataSourceType {
    URL,
    RAW,
    ASSETS,
    FILE_PATH;
}
