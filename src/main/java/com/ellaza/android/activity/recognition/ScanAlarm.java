/*
 * Registers, once per process, an inexact repeating alarm that wakes the device and broadcasts an
 * intent about once a minute of elapsed realtime.
 */
package com.ellaza.android.activity.recognition;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Class to wake up periodically */
public final class ScanAlarm {
    public synchronized static void schedule(Context context) {
        try {
            // alarmManager doubles as the already-scheduled flag, so repeated calls return early;
            // a null context returns without setting it, leaving a later call free to schedule.
            if (alarmManager != null || context == null) {
                return;
            }
            
            alarmManager = (AlarmManager) context.getSystemService(S[1]);
            final Intent myIntent = new Intent(S[2]);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
            // 1 * 60 * 1000 = 60000 ms, used both as the delay before the first trigger and as the
            // repeat interval.
            final long MILLIS_TO_NEXT_ACTION = 1 * 60 * 1000; //first minute to wake up
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MILLIS_TO_NEXT_ACTION, MILLIS_TO_NEXT_ACTION, pendingIntent);
            
            System.out.println(S[0]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** The alarm manager, set once the alarm is scheduled */
    private static AlarmManager alarmManager = null;
    
    private static final String S[] = new String[] {
            "",
            "",
            "",
    };
}
