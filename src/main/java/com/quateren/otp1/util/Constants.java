/*
 * Holds shared string keys; the two icon keys name account attributes that store the file keys of
 * each account's saved logo bitmaps.
 */
package com.quateren.otp1.util;

/**
 * Class to hold constants used in the app
 * 
 */
public class Constants {

    public static final String KEY_ROWID = "KEY_ROW_ID";
    public static final String CURRENT_MODE = "CURRENT_MODE";
    public static final String HIDECANCEL = "CANCEL_HIDE";
    /**
     * Holds the wide logo's key, which CustomStore builds by putting "b" before a generated file
     * name.
     */
    public static final String BIG_ICON = "BIG ICON";
    /**
     * Holds the square logo's key, made the same way but with "s" in front.
     */
    public static final String SMALL_ICON = "SMALL ICON";
    public static final String MODE_OPT = "MODE_OPTIONS";
}
