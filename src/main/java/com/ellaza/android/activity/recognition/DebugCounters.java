/*
 * Process-wide pass counter for debug paths, a plain static int with no synchronization.
 */
package com.ellaza.android.activity.recognition;

/** Counter of passes through the debug paths of the Activity Recognition part(s). */
public final class DebugCounters {
    public static int counter = 0;
}
