/*
 * Sends SDK log lines to android.util.Log at debug, info, warn and error level. The int forms
 * build the tag as the module number in brackets followed by the given tag, or by [ellaza] when
 * none is given, so module 4 with tag [X] logs under [4][X]. The String forms pass the tag through
 * unchanged.
 */
package com.ellaza.mapdal;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log. The int forms carry a module mask
 * (1 mapdal, 4 navi, 8 poiquery), written before the message.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "[ellaza]";

    private Logger() {
    }

    private static String tag(int module, String tag) {
        return "[" + module + "]" + tag;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(int module, String msg) {
        Log.d(tag(module, DEFAULT_TAG), msg);
    }

    public static void d(int module, String tag, String msg) {
        Log.d(tag(module, tag), msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(int module, String tag, String msg) {
        Log.i(tag(module, tag), msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(int module, String tag, String msg) {
        Log.w(tag(module, tag), msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
