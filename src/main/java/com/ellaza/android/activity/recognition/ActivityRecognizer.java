/*
 * Holds the process-wide on/off switch for activity recognition and writes its log lines at info
 * level under one fixed tag.
 */
package com.ellaza.android.activity.recognition;

import android.util.Log;

/** Global state of the activity recognition and its log output. */
public final class ActivityRecognizer {
    /** Writes a line to the activity recognition log. */
    public static void writeLog(String line) {
        // String.valueOf lets a null line be written as the text null instead of passing null on.
        Log.i(TAG, String.valueOf(line));
    }

    /** Global static switch checked by the Activity Recognition part(s) */
    public static boolean sEnabled = false;

    private static final String TAG = "ActivityRecognizer";
}
