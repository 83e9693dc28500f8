/*
 * Checks NaviCoreUtil's geometry and formatting helpers on points given in degrees times 100000,
 * the same scale SensorFeedTest shows for GPS fixes. It covers distance, direction words, relative
 * position text, day or night, the kcode round trip, the invalid-point marker, car-to-map angles
 * and packet paths. Each result is compared with a fixed expected value.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.*;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: distance, direction, point and day/night utilities. */
@RunWith(RobolectricTestRunner.class)
public class NaviCoreUtilTest {
    private static final Point BEIJING = new Point(11639712, 3990923);

    @Test
    public void distanceDirectionAndNight() {
        // 1000 units north is 0.01 degree of latitude, about 1112 m. The deltas allow for rounding
        // in the int and float versions.
        Point north = new Point(BEIJING.x, BEIJING.y + 1000);
        assertEquals(1112, NaviCoreUtil.distance(BEIJING, north), 2);
        assertEquals(1112f, NaviCoreUtil.distanceF(BEIJING, north), 5f);

        // 850 stays in metres, while 1500 becomes 1.5 with the km unit.
        DistanceStringInfo near = NaviCoreUtil.distance2String(850, 1, false);
        assertEquals("850", near.distance);
        assertEquals(NaviCoreUtil.GisUnit.m, near.unit);
        DistanceStringInfo far = NaviCoreUtil.distance2String(1500, 1, false);
        assertEquals("1.5", far.distance);
        assertEquals(NaviCoreUtil.GisUnit.km, far.unit);

        assertEquals("北", NaviCoreUtil.angle2DirectionString(90));
        // Joins the direction from the first point to the second with the distance, 1112 m shown
        // as 1.1 km.
        assertEquals("北1.1公里", NaviCoreUtil.formatRelativePosition(BEIJING, north, 1, false));

        // DateTime takes hour, minute and second, then year, month and day.
        DateTime noon = new DateTime((short) 12, (short) 0, (short) 0, (short) 2014, (short) 6, (short) 21);
        DateTime late = new DateTime((short) 23, (short) 0, (short) 0, (short) 2014, (short) 6, (short) 21);
        assertFalse(NaviCoreUtil.isNight(noon, BEIJING));
        assertTrue(NaviCoreUtil.isNight(late, BEIJING));
        // A null time gives day rather than an error, while a null point makes the sunrise lookup
        // return null.
        assertFalse(NaviCoreUtil.isNight(null, BEIJING));
        assertNull(NaviCoreUtil.getSunriseSunsetTimeOfDay(noon, null));
    }

    @Test
    public void kcodeRoundTripAndFailures() {
        String kcode = NaviCoreUtil.point2KCode(BEIJING);
        assertNotNull(kcode);
        assertEquals(BEIJING, NaviCoreUtil.kcode2Point(kcode));
        // The engine gives an empty code for a point off the globe and the invalid point for a bad code.
        assertNull(NaviCoreUtil.point2KCode(new Point(Integer.MAX_VALUE, 0)));
        assertNull(NaviCoreUtil.kcode2Point("not a code"));
    }

    @Test
    public void invalidPointNeedsBothCoordinates() {
        Point p = new Point(1, 2);
        // invalidatePoint must set both coordinates, because a point with only x at
        // Integer.MAX_VALUE still counts as valid.
        NaviCoreUtil.invalidatePoint(p);
        assertTrue(NaviCoreUtil.isInvalidPoint(p));
        assertFalse(NaviCoreUtil.isInvalidPoint(new Point(Integer.MAX_VALUE, 0)));
    }

    @Test
    public void car2MapRotatesAndKeepsAnyAngle() {
        // car2Map subtracts 90 and wraps into 0..359: 0 gives 270, 89 gives 359, and 180 gives 90.
        // JUST_ANY_ANGLE passes through unchanged.
        assertEquals(270, NaviCoreUtil.car2Map((short) 0));
        assertEquals(359, NaviCoreUtil.car2Map((short) 89));
        assertEquals(0, NaviCoreUtil.car2Map((short) 90));
        assertEquals(90, NaviCoreUtil.car2Map((short) 180));
        assertEquals(NaviCoreUtil.JUST_ANY_ANGLE, NaviCoreUtil.car2Map((short) NaviCoreUtil.JUST_ANY_ANGLE));
    }

    @Test
    public void buildPathInPacket() {
        // A leading slash is dropped. A path climbing with .. collapses to the bare :map3d root,
        // and so does null.
        assertEquals(":map3d/a/b", NaviCoreUtil.buildPathInPacket("a/b"));
        assertEquals(":map3d/a/b", NaviCoreUtil.buildPathInPacket("/a/b"));
        assertEquals(":map3d", NaviCoreUtil.buildPathInPacket("../a"));
        assertEquals(":map3d", NaviCoreUtil.buildPathInPacket(null));
    }
}
