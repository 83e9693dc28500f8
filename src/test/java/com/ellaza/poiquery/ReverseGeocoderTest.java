/*
 * Checks that ReverseGeocoder reports the nearest place through its callback, tagged with the user
 * data "u", and that it reports nothing once PoiQuery has been cleaned up. setUp initializes
 * NativeEnv and then PoiQuery before the geocoder is built, and tearDown releases them in reverse
 * order.
 */
package com.ellaza.poiquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ellaza.mapdal.NativeEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReverseGeocoderTest {
    private final List<String> events = new ArrayList<>();
    private ReverseGeocoder geocoder;

    @Before
    public void setUp() throws Exception {
        NativeEnv.init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getFilesDir().getPath());
        PoiQuery.getInstance().init(new PoiQueryInitParams());
        geocoder = new ReverseGeocoder((g, status, error, data) -> {
            // The callback must receive the same geocoder that started the lookup.
            assertSame(geocoder, g);
            events.add(status + "/" + error + "/" + data);
        }, "u");
    }

    @After
    public void tearDown() {
        PoiQuery.getInstance().cleanup();
        NativeEnv.cleanup();
    }

    @Test
    public void nearestPlaceIsReported() {
        geocoder.start(new Point(11630050, 3980040));
        // A found place reports 1 then 2 and leaves the place in getResult.
        assertEquals(Arrays.asList("1/0/u", "2/0/u"), events);
        assertEquals("Station Parking", geocoder.getResult().name);
        assertEquals("1 Station Square", geocoder.getResult().address);
    }

    @Test
    public void farFromEveryPlaceFailsAndCleanupDropsTheHandle() {
        geocoder.start(new Point(12000000, 3000000));
        // A point far from every place reports 1 then 3 with error 2, and getResult stays null.
        assertEquals(Arrays.asList("1/0/u", "3/2/u"), events);
        assertNull(geocoder.getResult());

        PoiQuery.getInstance().cleanup();
        events.clear();
        // After PoiQuery cleanup, start and cancel report no events and give no result.
        geocoder.start(new Point(11630050, 3980040));
        geocoder.cancel();
        assertTrue(events.isEmpty());
        assertNull(geocoder.getResult());
    }
}
