/*
 * Starts the recognition service once a Context is available. It marks the service running,
 * installs a process-wide uncaught-exception handler and runs the TimeSync and ScanAlarm setup. It
 * then takes a WiFi scan summary and logs it. All state is static and the entry point is
 * synchronized, so concurrent starts run one after another, and every call repeats all steps.
 */
package com.ellaza.android.activity.recognition;

import android.content.Context;

/** Start of the recognition service: sets its parts going. */
public final class BluetoothBootstrapMonitor {
    /**
     * Installs the crash logger (with the given tag or a default one), syncs the trusted
     * time, schedules the periodic wake-up and logs a summary of the WiFi scan history.
     */
    public static synchronized void start(Context context, String tag) {
        // A null context leaves everything untouched, including the running flag.
        if (context == null) {
            return;
        }
        running.setActive(true);
        // Replaces the default handler for every thread of the process on each call; a null tag
        // falls back to this class's TAG.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(tag != null ? tag : TAG));

        TimeSync.init(context);
        TimeSync.saveTime(context);
        ScanAlarm.schedule(context);

        WifiScanHistory history = WifiScanHistory.getInstance(context);
        history.refreshScan();
        // Kept only in this static field and overwritten by every start.
        lastSummary = new TimedText(history.scanAndSummarize());
        // The running flag and summary are written through their own string forms.
        ActivityRecognizer.writeLog(TAG + " running=" + running + " wifi=" + lastSummary
                + " change=" + history.getScore(true));
    }

    /** Whether the service was started, since when */
    private static final TimedFlag running = new TimedFlag(false);
    /** Latest WiFi scan summary */
    private static TimedText lastSummary = null;

    private static final String TAG = "RecognitionService";
}
