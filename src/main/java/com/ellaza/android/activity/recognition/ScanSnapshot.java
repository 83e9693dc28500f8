/*
 * Captures one WiFi scan's results with the monotonic time it was taken. It compares itself with
 * another snapshot by three measures: the share of common access points, the mean signal
 * difference over the common ones, and the difference in result counts. Comparison keys on BSSID
 * through a map built fresh on every call, so a BSSID repeated within one scan counts once and
 * keeps its last result. Nothing here reads the score field; it is a slot for a caller to store a
 * comparison result.
 */
package com.ellaza.android.activity.recognition;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The results of one WiFi scan with the time it was taken, comparable to another scan. */
public final class ScanSnapshot {
    public ScanSnapshot(List<ScanResult> results) {
        // A null list becomes an empty one, so the comparisons need no null checks; an empty
        // snapshot gives overlap 0 and level score Short.MAX_VALUE.
        this.results = results != null ? results : new ArrayList<ScanResult>();
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // ageMillis stays right when the clock is changed.
        timestamp = SystemClock.elapsedRealtime();
    }

    /** Age of the snapshot in milliseconds */
    public final long ageMillis() {
        return SystemClock.elapsedRealtime() - timestamp;
    }

    /** Share (0..1) of the access points of both scans that are seen in both */
    public final float overlapScore(ScanSnapshot other) {
        HashMap<String, ScanResult> mine = byBssid();
        HashMap<String, ScanResult> theirs = other.byBssid();
        int common = 0;
        for (String bssid : theirs.keySet()) {
            if (mine.containsKey(bssid)) {
                ++common;
            }
        }
        // Size of the union: for mine {A,B,C} and theirs {B,C,D}, common is 2 and all is 3+3-2=4,
        // giving 0.5.
        int all = mine.size() + theirs.size() - common;
        // Two empty scans give 0 rather than a division by zero.
        return all == 0 ? 0 : (float) common / all;
    }

    /** Mean signal level difference (dBm) over the access points seen in both scans;
     *  Short.MAX_VALUE if there are none. */
    public final float levelScore(ScanSnapshot other) {
        HashMap<String, ScanResult> mine = byBssid();
        int common = 0;
        float sum = 0;
        for (ScanResult r : other.byBssid().values()) {
            ScanResult m = mine.get(r.BSSID);
            if (m != null) {
                // Levels are in dBm: for A at -50 and -60 and B at -70 and -66, the sum is 10+4
                // and the mean is 7.
                sum += Math.abs(m.level - r.level);
                ++common;
            }
        }
        // With no common access point the result is far larger than any real mean gap.
        return common == 0 ? Short.MAX_VALUE : sum / common;
    }

    /** Difference in the number of results of both scans */
    public final float countScore(ScanSnapshot other) {
        // Uses the raw list sizes, so a repeated BSSID counts here even though it collapses in the
        // other two scores.
        return Math.abs(results.size() - other.results.size());
    }

    private HashMap<String, ScanResult> byBssid() {
        HashMap<String, ScanResult> map = new HashMap<String, ScanResult>();
        for (ScanResult r : results) {
            // A later result with the same BSSID overwrites an earlier one.
            map.put(r.BSSID, r);
        }
        return map;
    }

    public final List<ScanResult> results;
    /** Similarity score to an earlier scan */
    public float score = 0;
    private final long timestamp;
}
