/*
 * Checks RouteBase wrappers over route handles that ShadowRouteBase.planRoute builds from the S,
 * A, E plan made by RoutePlanTest.plan. The expected lengths follow from the plan's geometry along
 * one meridian. The tests cover summary, guidance and geometry reads, reference counting across
 * wrappers that share one handle, and the fallbacks a zero handle returns.
 */
package com.ellaza.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.ShadowRouteBase;

@RunWith(RobolectricTestRunner.class)
public class RouteBaseTest {
    // S (y 3990000) -> A (3992000) -> E (3991000) on one meridian: 2000 + 1000 units of 1e-5 degree
    private static final int FIRST = 2224, SECOND = 1112;

    private static long route() {
        // plan("S", "E", "A") makes E the end and A a way point, so the route runs S, A, E with A
        // north of E.
        return ShadowRouteBase.planRoute(RoutePlanTest.plan("S", "E", "A"));
    }

    @Test
    public void readsSummaryGuidanceAndGeometry() throws Exception {
        RouteBase route = new RouteBase(route());
        // The delta of 1 allows for rounding to whole meters.
        assertEquals(FIRST + SECOND, route.getLength(), 1);
        assertEquals(2, route.getSegmentNumber());
        // The fine points of segment 1 begin at way point A.
        assertEquals(new Point(11600000, 3992000), route.getSegmentFinePoints(1)[0]);
        assertEquals(new Point(11600000, 3991000), route.getLastShapePoint());
        assertEquals(3992000, route.getBoundingBox().top);

        assertEquals(2, route.getDescriptionNumber());
        RouteDescriptionItem way = route.getDescriptionItem(0, RouteBase.NO_USE_CURRENT_DISTANCE);
        RouteDescriptionItem end = route.getDescriptionItem(1, RouteBase.NO_USE_CURRENT_DISTANCE);
        assertEquals(RouteDescriptionItem.TurnIconID.WayPoints1, way.iconId);
        assertEquals("A", way.title);
        assertEquals(FIRST, way.distance, 1);
        assertEquals(RouteDescriptionItem.TurnIconID.Arrival, end.iconId);
        assertEquals(SECOND, end.distance, 1);
        // With 3000 m already driven, 3336 - 3000 leaves 336 m to the arrival item.
        assertEquals(FIRST + SECOND - 3000, route.getDescriptionItem(1, 3000).distance, 1);
        // 3000 m is past the way point at 2224 m, so the current description is item 1.
        assertEquals(1, route.getCurrentIndexInDescriptions(3000));
        // 100 m lies inside the first segment, S to A.
        assertEquals(0, route._getSegmentIndexByDistance(100));

        RoutePlan plan = route.getPlan();
        assertEquals(3, plan.getDestinationNum());
        assertEquals("A", plan.getDestination(1).name);
        assertNull(route.getDescription());
        // Both points lie halfway between S and E; only the one 50 units off the meridian passes
        // with tolerance 100, and the one 500 units off does not.
        assertTrue(route.testPoint(new Point(11600050, 3990500), 100));
        assertFalse(route.testPoint(new Point(11600500, 3990500), 100));
        JSONObject json = new JSONObject(new String(route.toJson(), StandardCharsets.UTF_8));
        // The JSON "length" matches the route length as a whole number.
        assertEquals(route.getLength(), json.getInt("length"));
    }

    @Test
    public void noTrafficDataOnAPlainRoute() {
        RouteBase route = new RouteBase(route());
        assertFalse(route.isTmcSupported());
        assertNotNull(route.getTmcTime());
        assertEquals(0, route.getTmcStates().length);
        // An index of -1 gives null rather than throwing.
        assertNull(route.getDescriptionItemTmcSection(-1));
    }

    @Test
    public void eachWrapperHoldsOneReferenceAndThePlanIsBorrowed() throws Throwable {
        long handle = route();
        RouteBase first = new RouteBase(handle);
        RouteBase second = new RouteBase(handle);
        // Equality and hash code follow the handle, so two wrappers over one handle are equal.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, new RouteBase(route()));

        // Finalizing the plan that getPlan returns does not release it: the plan is read again
        // afterwards with all three destinations.
        first.getPlan().finalize();
        assertEquals(3, first.getPlan().getDestinationNum());
        // finalize zeroes only this wrapper's handle; second keeps its own reference and still
        // reads the route.
        first.finalize();
        assertEquals(0, first.getRouteBase());
        assertTrue(second.getLength() > 0);
        second.finalize();
        // Once both references are gone, a new wrapper on the stale handle reads length 0.
        assertEquals(0, new RouteBase(handle).getLength());
    }

    @Test
    public void zeroHandleGivesFallbacksWithoutTheEngine() {
        // A zero handle answers from defaults and needs no engine.
        RouteBase none = new RouteBase(0);
        assertEquals(RouteBase.Type.offline, none.getType());
        assertEquals(RouteBase.TmcStyle.normal, none.getTmcStyle());
        assertEquals(0, none.getLength());
        assertNull(none.getPlan());
        assertNull(none.getTmcTime());
        assertNull(none.getBoundingBox());
        assertNull(none.toJson());
        assertFalse(none.testPoint(null, 10));
    }
}
