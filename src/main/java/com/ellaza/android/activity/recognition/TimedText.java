/*
 * Pairs a string with the elapsed-realtime moment it was created, so it can be ordered by text and
 * printed with its age in seconds.
 */
package com.ellaza.android.activity.recognition;

import android.os.SystemClock;

/** Storing a text with a timestamp. */
public final class TimedText implements Comparable {
    public TimedText(String text) {
        boolean debug = TimeSync.debug;

        this.text = text;
        timestamp = SystemClock.elapsedRealtime();
        
        if(debug) { ++DebugCounters.counter; }
    }
    
    @Override
    public final int compareTo(Object another) {
        // A null or non-TimedText argument compares as equal (0) instead of throwing.
        if (another == null || !(another instanceof TimedText)) {
            return 0;
        }
        final TimedText other = (TimedText) another;
        
        int result = 0;
        // If either text fails StringChecks.isValid the two count as equal; otherwise String's
        // lexicographic order decides, and timestamps are ignored.
        if (StringChecks.isValid(text) && StringChecks.isValid(other.text)) {
            result = text.compareTo(other.text);
        }
        
        return result;
    }
    
    /** Format as text together with its age in seconds */
    @Override
    public final String toString() {
        // Age is rounded to whole seconds, e.g. 2600 ms after creation prints as text@3.
        return text + "@" + (int) Math.round((SystemClock.elapsedRealtime() - timestamp) / 1000.0);
    }


    private String text      = null;
    private long   timestamp = 0;
}
