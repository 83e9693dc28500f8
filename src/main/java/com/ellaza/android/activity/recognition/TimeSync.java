package com.ellaza.android.activity.recognition;

import android.content.Context;

import com.ellaza.util.NTPTrustedTime;

/** A Helper to inform NTPTrustedTime about the current state. */
public final class TimeSync {
    public synchronized static void init(Context context) {
        if (trustedTime == null && context != null) {
            trustedTime = NTPTrustedTime.getInstance(context);
            
            trustedTime.wakeup();
        }
    }
    
    public static void wakeUp(Context context) {
        init(context);
        
        if (trustedTime != null) {
            trustedTime.wakeup();
        }
    }
    
    /** Lets NTPTrustedTime save its state. */
    public static void saveTime(Context context) {
        init(context);
        
        if (trustedTime != null) {
            trustedTime.save();
        }
    }
    
    private static NTPTrustedTime trustedTime = null;
    
    /** Global static switch checked by the Activity Recognition part(s) */
    public static boolean debug = false;
}
