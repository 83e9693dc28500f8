package com.ellaza.android.activity.recognition;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.List;
import java.util.Vector;

/**
 * History of WiFi active or passive scans.
 */
public final class WifiScanHistory {


    /**
     * Gets (and initializes) the singleton instance of the class
     */
    public static synchronized WifiScanHistory getInstance(Context context) {
        if (instance == null) {
            instance = new WifiScanHistory(context);
        }
        
        return instance;
    }

    
    /** Constructor */
    private WifiScanHistory(Context context) {
        wifiManager = (WifiManager)context.getSystemService(S[5]);
        wifiScanner = WifiScanner.getInstance(wifiManager);
    }

    
    /** Get the time elapsed since last scan */
    public final long getTimeSinceLastScan() {
        return SystemClock.elapsedRealtime() - lastScanTime;
    }
    
    
    /** If the last scan is older than 30 seconds, turns WiFi on if needed and starts a scan */
    public final synchronized void refreshScan() {
        try {
            if (getTimeSinceLastScan() <= 30 * 1000 /*seconds...*/) return;
            
            if (!wifiManager.isWifiEnabled()) {
                wifiEnabledByApp = true;
                wifiManager.setWifiEnabled(true);
            }
            
            wifiScanner.scan();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /** History of scan snapshots (at most 60), each holding its similarity score to an earlier scan */
    private Vector history = new Vector();

    
    public final String scanAndSummarize() {
        boolean debug = TimeSync.debug;

        String result = null;
        
        try {
            lastScanTime = SystemClock.elapsedRealtime();
            List<ScanResult> sr = wifiManager.getScanResults();
            float score = 0;
            float levels = Short.MAX_VALUE;
            float counts = 0;
            ScanSnapshot current = new ScanSnapshot(sr);
            if (!history.isEmpty() && current.results.size() > 0) { //(additional precondition for a score)
                ScanSnapshot lastResultThatContainsResults = null;
                //most recent non-empty snapshot older than 50 seconds, else the oldest one
                for (int i = 0; i < history.size(); ++i) {
                    lastResultThatContainsResults = (ScanSnapshot) history.elementAt(history.size() - i - 1);
                    if (lastResultThatContainsResults != null && lastResultThatContainsResults.results.size() > 0 && lastResultThatContainsResults.ageMillis() > 50 * 1000 /*50 seconds...*/) {
                        break; //stop looping now
                    }
                }
                if (lastResultThatContainsResults.results.size() > 0) {
                    score = lastResultThatContainsResults.overlapScore(current); //compare results
                    levels = lastResultThatContainsResults.levelScore(current);
                    counts = lastResultThatContainsResults.countScore(current);
                    current.score = score;
                }
            }
            history.addElement(current); //and add it at the end
            
            if (debug) {
                history.remove(0);
            }
            while (true) {
                if (history.size() > 60) {
                    history.remove(0); //drop the oldest entry
                    continue;
                }
                String summary = S[1] + current.results.size() +
                        S[3] + score +
                        S[2] + levels +
                        S[0] + counts;
                if (!debug) {
                    result = summary;
                    result += S[4] + sr;
                    
                    if (wifiEnabledByApp != null && wifiEnabledByApp) {
                        wifiEnabledByApp = null;
                        wifiManager.setWifiEnabled(false);
                    }
                    return result;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    
    /** Returns one minus the similarity score of the latest relevant scan;
     *  0.5 if there are fewer than two scans or none with results in the last 60 seconds. */
    public final double getScore(boolean ignoreStateAndHistory) {
        boolean debug = TimeSync.debug;

        double result = .5;
        if (history.isEmpty() || history.size() <= 1) {
            return result; //never scanned or not enough scans
        }
        
        if (ignoreStateAndHistory) { //use the latest snapshot only
            result = 1 - ((ScanSnapshot) history.lastElement()).score; //so, invert the score
            if (!debug) {
                return result;
            }
        }
        
        for (int i = 0; i < history.size(); ++i) {
            ScanSnapshot element = (ScanSnapshot) history.elementAt(history.size() - i - 1);
            if (element.ageMillis() >= 60 * 1000 /*60 seconds...*/) {
                break; //older snapshots are not considered
            }
            if (element.results.size() > 0) {
                result = 1 - element.score; //so, invert the score
                 if (!debug) {
                     break; //stop loop and return
                 }
            }
        }
        
        return result;
    }


    private WifiScanner wifiScanner = null; // wifi scan object to use
    private WifiManager wifiManager = null; // wifi manager to use for everything
    /** Only singleton instance of the type */
    private static WifiScanHistory instance = null;
    /** Last time (from SystemClock.elapsedRealtime()) of last storage of a scan result */
    private long lastScanTime = SystemClock.elapsedRealtime();
    /** Tells if WiFi was turned on by this class, so it can be turned off again after the scan */
    private Boolean wifiEnabledByApp = null;

    
    private static final String S[] = new String[] {
            "",
            "",
            "",
            "",
            "",
            "",
    };
}
