/*
 * Robolectric tests for the scores that compare two Wi-Fi scans, and for the score the history
 * derives from its recent scans. The scan helper turns alternating BSSID and level arguments into
 * ScanResults, so scan("00:01", -50) is one access point at -50 and scan() is an empty scan.
 */
package com.ellaza.android.activity.recognition;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ScanSnapshotTest {
    private static ScanSnapshot scan(Object... bssidAndLevel) {
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i < bssidAndLevel.length; i += 2) {
            ScanResult r = new ScanResult();
            r.BSSID = (String) bssidAndLevel[i];
            r.level = (Integer) bssidAndLevel[i + 1];
            list.add(r);
        }
        return new ScanSnapshot(list);
    }

    @Test
    public void scores() {
        ScanSnapshot a = scan("00:01", -50, "00:02", -70, "00:03", -80);
        ScanSnapshot same = scan("00:03", -90, "00:01", -40, "00:02", -70);
        ScanSnapshot half = scan("00:01", -60, "00:04", -60);
        ScanSnapshot other = scan("00:05", -50);

        // The same BSSIDs in another order give overlap 1 and count score 0; the level score is
        // the per-BSSID differences 10, 0 and 10, averaged over three, which is 20/3.
        assertEquals(1f, a.overlapScore(same), 0);
        assertEquals(20f / 3, a.levelScore(same), 1e-4);
        assertEquals(0f, a.countScore(same), 0);

        // a and half share one BSSID out of four distinct ones, giving 0.25; the shared one's
        // levels, -60 and -50, differ by 10.
        assertEquals(0.25f, a.overlapScore(half), 0);
        assertEquals(10f, half.levelScore(a), 0);

        assertEquals(0f, a.overlapScore(other), 0);
        // With no BSSID in common the level score is Short.MAX_VALUE, and a count score of 2
        // matches the difference between 3 results and 1.
        assertEquals(Short.MAX_VALUE, a.levelScore(other), 0);
        assertEquals(2f, other.countScore(a), 0);

        // A null list becomes an empty results list, and two empty scans give an overlap of 0.
        ScanSnapshot none = new ScanSnapshot(null);
        assertEquals(0, none.results.size());
        assertEquals(0f, none.overlapScore(new ScanSnapshot(null)), 0);
    }

    @Test
    public void historyScoreUsesTheLatestRecentScanWithResults() {
        // The history is a process-wide instance, so the test clears its internal vector before
        // use and again at the end.
        WifiScanHistory history = WifiScanHistory.getInstance(RuntimeEnvironment.getApplication());
        Vector<ScanSnapshot> scans = ReflectionHelpers.getField(history, "history");
        scans.clear();
        ScanSnapshot older = scan("00:01", -50);
        older.score = 0.2f;
        ScanSnapshot newer = scan("00:01", -50);
        newer.score = 0.3f;
        scans.add(older);
        scans.add(newer);
        // An empty scan is added last, so the expected 0.7 must come from newer, whose score is
        // 0.3, rather than from older or the empty one.
        scans.add(scan());
        assertEquals(0.7, history.getScore(false), 1e-6);

        // A minute later none of them counts any more.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(0.5, history.getScore(false), 1e-6);
        scans.clear();
    }
}
