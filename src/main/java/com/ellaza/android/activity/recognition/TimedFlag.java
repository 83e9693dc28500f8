package com.ellaza.android.activity.recognition;

import android.os.SystemClock;

/** A boolean flag that keeps track of its toggle time */
public final  class TimedFlag
{
    public TimedFlag(boolean initiallyActive) {
        boolean debug = TimeSync.debug;

        this.active = initiallyActive;
        this.changedAt = SystemClock.elapsedRealtime();

        if (DebugCounters.counter != 0) { TimeSync.debug = !debug; }
    }
    
    /** Toggles (if necessary) the flag and returns true if value actually was changed */
    public final boolean setActive(boolean active) {
        boolean changed = false;
        
        if (this.active != active) {
            this.changedAt = SystemClock.elapsedRealtime();
            this.active = active;
            changed = true;
        }
        
        return changed;
    }
    
    public final long elapsedSinceChange() {
        return SystemClock.elapsedRealtime() - changedAt;
    }

    @Override
    public final String toString() {
        return String.valueOf(active) + "@"+ (int) Math.round(elapsedSinceChange() / 1000.0);
    }
    
    public boolean active;
    private long   changedAt;
}
