/*
 * Builds a text report of an uncaught exception (the handler's tag, the exception message, then
 * one entry per stack frame) and hands it to ActivityRecognizer.writeLog.
 */
package com.ellaza.android.activity.recognition;

/** Thread exception handler that writes uncaught exception traces to log. */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    public CrashLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        boolean debug = ActivityRecognizer.sEnabled;
    
        StringBuffer sb = new StringBuffer();
        sb.append(tag + S[1]);
        sb.append(throwable.getMessage());
        StackTraceElement[] arr = throwable.getStackTrace();
        int i = 0;
        // When ActivityRecognizer.sEnabled is set, the first frame is appended and counted here,
        // so the loop below resumes at the second frame; either way each frame is appended once.
        if (debug) {
            ++DebugCounters.counter;
            sb.append(arr[i].toString() + S[2]);
            i++;
        }
        for (; i < arr.length; i++) {
            sb.append(arr[i].toString() + S[2]);
        }
        ActivityRecognizer.writeLog(sb.toString() + S[0]);
    }

    
    private String tag = "";
    
    private static final String S[] = new String[] {
            "",
            "",
            "",
    };
}
