/*
 * Thin static wrapper over android.util.Log. The level constants, the loggability check and the
 * info and debug writers all delegate with the same tag and message.
 */
package com.ellaza.android.log;

/**
 * 日志输出，写入android.util.Log。级别与android.util.Log相同（2 VERBOSE，3 DEBUG，4 INFO）。
 */
public final class Log {

    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;

    /**
     * Private, so no instances can be made.
     */
    private Log() {
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }
}
