/*
 * Robolectric tests drive GpsTracker through a shadowed LocationManager. Each test resets the
 * singleton and registers a listener that collects every delivered fix into got. It then feeds
 * synthetic GPS fixes and checks what reaches the listener. By default, points inside China are
 * shifted by a few hundred metres. Points pass through untouched under another coordinate system
 * or outside China. Fixes are dropped after stop, and start returns false when the update request
 * fails.
 */
package com.ellaza.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {
    /**
     * Fixes in delivery order; the tests read them back by index, so the first fix sent is
     * got.get(0).
     */
    private final List<Location> got = new ArrayList<Location>();
    private ShadowLocationManager locations;
    private GpsTracker tracker;
    /**
     * Grows by 2000 per fix, so every fix carries a strictly later timestamp than the one before
     * it.
     */
    private long time = 1000000;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the static field forces getInstance to build a new tracker bound to this test's
        // context and shadow. Without it, a tracker from an earlier test would be reused with its
        // old listener and started state.
        ReflectionHelpers.setStaticField(GpsTracker.class, "instance", null);
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        tracker = GpsTracker.getInstance(context);
        tracker.setListener(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                got.add(location);
            }
        });
    }

    private void fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        // Each fix is 2 s after the previous one: the first gets time 1002000, the second 1004000.
        time += 2000;
        location.setTime(time);
        // The time in milliseconds is converted to nanoseconds (time * 1000000) and added to the
        // current clock, so elapsed times also rise from fix to fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + time * 1000000);
        locations.simulateLocation(location);
        // The simulated fix reaches listeners through the main looper; idling it runs those
        // callbacks before the caller asserts on got.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes longitude before latitude, while distanceBetween wants latitude first, so the pair is
     * swapped here; the result is the metres between the delivered point and the raw fix.
     */
    private static float metres(Location a, double lon, double lat) {
        float[] d = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), lat, lon, d);
        return d[0];
    }

    @Test
    public void fixesReachTheListenerConverted() {
        assertTrue(tracker.start());
        fix(116.397, 39.909);
        fix(121.473, 31.230);
        assertEquals(2, got.size());
        // The map offset in China is a few hundred metres.
        float first = metres(got.get(0), 116.397, 39.909);
        float second = metres(got.get(1), 121.473, 31.230);
        assertTrue("" + first, first > 100 && first < 1000);
        assertTrue("" + second, second > 100 && second < 1000);
        // In Beijing the map lies east and north of the GPS fix.
        assertTrue(got.get(0).getLongitude() > 116.397 && got.get(0).getLatitude() > 39.909);

        // Outside China the point stays as it is.
        fix(2.35, 48.85);
        // A tolerance of 1 cm shows a point outside China arrives with its raw coordinates.
        assertEquals(0f, metres(got.get(2), 2.35, 48.85), 0.01f);
    }

    @Test
    public void otherCoordSystemIsPassedUnconvertedAndStopEndsDelivery() {
        // Set before start; the fix then arrives with exactly the coordinates it was sent with,
        // within 1e-9 degrees.
        tracker.setCoordSystem("gcj02");
        assertTrue(tracker.start());
        fix(116.397, 39.909);
        assertEquals(1, got.size());
        assertEquals(116.397, got.get(0).getLongitude(), 1e-9);
        assertEquals(39.909, got.get(0).getLatitude(), 1e-9);

        tracker.stop();
        fix(116.398, 39.910);
        assertEquals(1, got.size());
        // A fix that still arrives after stop is dropped too.
        tracker.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(1, got.size());
    }

    @Test
    public void failingRequestMakesStartReturnFalse() throws Exception {
        assertTrue(tracker.start());
        // Requesting updates from a thread without a Looper throws.
        final boolean[] started = { true };
        // A plain Thread has no Looper, so the update request inside start fails. started begins
        // as true, so the assert proves start really returned false.
        Thread worker = new Thread(() -> started[0] = tracker.start());
        worker.start();
        worker.join();
        assertFalse(started[0]);
        // Although the first start succeeded, after the failed start a directly delivered fix is
        // no longer passed on.
        tracker.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertTrue(got.isEmpty());
    }
}
