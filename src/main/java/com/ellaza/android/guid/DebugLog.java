/*
 * Holds a static debug switch for the GUID code and writes debug-level lines under the GUID tag.
 */
package com.ellaza.android.guid;

import android.util.Log;

/**
 * GUID调试信息输出，默认关闭
 */
public final class DebugLog {

    private static final String TAG = "GUID";

    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String msg) {
        // The switch is not checked here, so the guard belongs with the caller.
        Log.d(TAG, msg);
    }
}
