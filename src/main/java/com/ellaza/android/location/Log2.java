/*
 * Static debug switch and debug-level logger for the location code; debug itself ignores the
 * switch.
 */
package com.ellaza.android.location;

import android.util.Log;

/**
 * 定位模块的调试日志
 */
final class Log2 {

    private static final String TAG = "location";

    /** 调试开关，默认关闭 */
    static boolean enabled = false;

    static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
