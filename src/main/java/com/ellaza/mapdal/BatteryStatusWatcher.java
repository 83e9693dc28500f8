/*
 * Keeps the battery percentage and the charger connection state up to date in static fields, using
 * a receiver for ACTION_BATTERY_CHANGED. init registers that receiver once, and cleanup
 * unregisters it.
 */
package com.ellaza.mapdal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BatteryStatusWatcher {
    private Context mContext = null;
    /**
     * Volatile so a cleanup on another thread sees the flag; it guards against registering twice
     * or unregistering a receiver that was never registered.
     */
    private volatile boolean mInited = false;
    private BroadcastReceiver mBroadcastReceiver;
    private static int mCurrentPercentage = 0;
    private static boolean mIsChargerConnected = false;
    private static final String TAG = "[BatteryStatusWatcher]";
    
    private BatteryStatusWatcher() {
        
    }
    
    private static class SingletonHolder {
        public static final BatteryStatusWatcher instance = new BatteryStatusWatcher();
    }
    
    protected void init(Context context) {
        if (!mInited) {
            IntentFilter batteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        // Integer percentage that truncates: level 45 with scale 50 gives 90, and
                        // level 7 with scale 9 gives 77.
                        mCurrentPercentage = level*100/scale;
                        
                        int plugged = intent.getIntExtra("plugged", 0);
                        // A plugged extra of 0 means running on battery; any other source counts
                        // as connected.
                        if (plugged == 0) {
                            mIsChargerConnected = false;
                        } else {
                            mIsChargerConnected = true;
                        }
                    }
                }
            };
            
            mContext = context;
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is
            // delivered right after registration rather than only at the next change.
            mContext.registerReceiver(mBroadcastReceiver, batteryChangedIntentFilter);
            
            mInited = true;
        }
    }
    
    protected void cleanup() {
        if (mInited) {
            // The flag is cleared before unregistering, so a second cleanup only logs.
            mInited = false;
            
            mContext.unregisterReceiver(mBroadcastReceiver);
        } else {
            Logger.d("[BatteryStatusWatcher]", "[cleanup] -> Uninitialized!");
        }
    }
    
    public static BatteryStatusWatcher getInstance() {
        return SingletonHolder.instance;
    }
}
