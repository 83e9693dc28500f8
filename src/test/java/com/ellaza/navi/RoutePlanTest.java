/*
 * Covers RoutePlan editing, deep copies with options, verify results, a save and load round trip,
 * and moving the start point to the last GPS fix. The poi and plan helpers are also used by
 * RouteBaseTest to build its route. ShadowGPSManager.lastPosition is static, so each test restores
 * it on the way out.
 */
package com.ellaza.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ellaza.mapdal.PoiFavorite;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.ShadowGPSManager;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when the test instance is created, before each test, because JUnit creates a new
     * instance for every test method.
     */
    private final Point savedFix = ShadowGPSManager.lastPosition;

    @After
    public void tearDown() {
        ShadowGPSManager.lastPosition = savedFix;
    }

    static PoiFavorite poi(String name, int x, int y) {
        PoiFavorite f = new PoiFavorite();
        f.type = 7;
        f.pos = new Point(x, y);
        // The display point is offset by one unit so the checks can tell it apart from pos.
        f.displayPos = new Point(x + 1, y + 1);
        f.name = name;
        f.address = name + " street";
        f.phoneNumber = "010";
        f.regionName = "region";
        f.typeName = "shop";
        return f;
    }

    /**
     * names[0] is the start, names[1] the end and the rest are way points in order, each 1000
     * units further north; for example plan("S", "E", "A") puts E at y 3991000 and A at y 3992000.
     */
    static RoutePlan plan(String... names) {
        RoutePlan plan = new RoutePlan();
        plan.setStartPoint(poi(names[0], 11600000, 3990000));
        for (int i = 1; i < names.length; i++) {
            PoiFavorite p = poi(names[i], 11600000, 3990000 + 1000 * i);
            if (i == 1)
                plan.setEndPoint(p);
            else
                plan.addWayPoint(p);
        }
        return plan;
    }

    private static String names(RoutePlan plan) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plan.getDestinationNum(); i++)
            sb.append(plan.getDestination(i).name).append(i + 1 < plan.getDestinationNum() ? "," : "");
        return sb.toString();
    }

    @Test
    public void buildsStartWayPointsAndEnd() {
        RoutePlan plan = plan("S", "E", "A", "B");
        assertEquals(4, plan.getDestinationNum());
        assertEquals(2, plan.getWayPointNumber());
        // The end point stays last, even though it was set before the way points.
        assertEquals("S,A,B,E", names(plan));
        PoiFavorite a = plan.getDestination(1);
        assertEquals(7, a.type);
        // A is names[2], so its y is 3990000 + 2 * 1000.
        assertEquals(new Point(11600000, 3992000), a.pos);
        assertEquals(new Point(11600001, 3992001), a.displayPos);
        assertEquals("A street", a.address);
        assertEquals("010", a.phoneNumber);
        assertEquals("region", a.regionName);
        assertEquals("shop", a.typeName);
        assertTrue(plan.hasStartPoint() && plan.hasDestinationPoint());
    }

    @Test
    public void editsWayPointsByWayPointIndexAndRefusesOutOfRange() {
        RoutePlan empty = new RoutePlan();
        // Setting an end fails without a start, and adding a way point fails without an end;
        // neither adds a destination.
        assertFalse(empty.setEndPoint(poi("E", 1, 1)));
        assertEquals(0, empty.getDestinationNum());
        empty.setStartPoint(poi("S", 1, 1));
        assertFalse(empty.addWayPoint(poi("A", 2, 2)));

        RoutePlan plan = plan("S", "E", "A", "B");
        // The index counts way points, not destinations: with two way points, 1 replaces B and 2
        // is out of range.
        assertTrue(plan.setWayPoint(1, poi("C", 5, 5)));
        assertFalse(plan.setWayPoint(2, poi("D", 6, 6)));
        assertEquals("S,A,C,E", names(plan));
        // After way point 0 is removed only one remains, so 1 is now out of range, and -1 is
        // always refused.
        assertTrue(plan.removeWayPoint(0));
        assertFalse(plan.removeWayPoint(1));
        assertFalse(plan.removeWayPoint(-1));
        assertEquals("S,C,E", names(plan));
        plan.setStartPoint(poi("T", 9, 9));
        // Both endpoints can be replaced on a plan that already has them, and the way points in
        // between are kept.
        assertTrue(plan.setEndPoint(poi("F", 8, 8)));
        assertEquals("T,C,F", names(plan));

        plan.addWayPoint(poi("G", 4, 4));
        plan.removeAllWayPoint();
        assertEquals("T,F", names(plan));

        // Any way point can be set, the fourth too.
        plan = plan("S", "E", "A", "B", "C", "D");
        assertTrue(plan.setWayPoint(3, poi("X", 7, 7)));
        assertEquals("S,A,B,C,X,E", names(plan));
    }

    @Test
    public void copiesAreDeepAndCarryTheOptions() {
        RoutePlan plan = plan("S", "E", "A");
        plan.setRule(RoutePlan.Rule.shortest);
        plan.setAvoidRoadType(3);
        plan.setUseTmc(true);
        plan.setOrigionOrientation((short) 90);

        RoutePlan copied = new RoutePlan(plan);
        RoutePlan other = new RoutePlan();
        other.copy(plan);
        for (RoutePlan c : new RoutePlan[] { copied, other }) {
            assertEquals("S,A,E", names(c));
            assertEquals(RoutePlan.Rule.shortest, c.getRule());
            assertEquals(3, c.getAvoidRoadType());
            assertTrue(c.getUseTmc());
            assertEquals(90, c.getOrigionOrientation());
        }
        // Swapping destinations in one copy and clearing the other leave the original as it was,
        // so both copies are deep.
        copied.swapDestinations(0, 2);
        other.clearDestinations();
        assertEquals("E,A,S", names(copied));
        assertEquals("S,A,E", names(plan));
    }

    @Test
    public void verifyAnswersFromTheList() {
        RoutePlan plan = new RoutePlan();
        plan.setStartPoint(poi("S", 1, 1));
        // Only a start is set, so verify reports incomplete, and errCodeToString still has a text
        // for that code.
        int err = plan.verify(0);
        assertEquals(RoutePlan.ErrorCode.incomplete, err);
        assertNotNull(plan.errCodeToString(err));
        plan.setEndPoint(poi("E", 1, 1));
        // An end at the same position as the start is rejected as too near; moving it one unit
        // away makes the plan pass.
        assertEquals(RoutePlan.ErrorCode.startEndTooNear, plan.verify(0));
        plan.setEndPoint(poi("E", 2, 2));
        assertEquals(RoutePlan.ErrorCode.none, plan.verify(1));
    }

    @Test
    public void saveThenLoadGivesTheSamePlan() throws Exception {
        RoutePlan plan = plan("S", "E", "A");
        plan.setRule(RoutePlan.Rule.walk);
        String file = new File(tmp.getRoot(), "plan.dat").getPath();
        assertTrue(plan.save(file));

        RoutePlan loaded = new RoutePlan();
        assertTrue(loaded.load(file));
        assertEquals("S,A,E", names(loaded));
        assertEquals(plan.getDestination(1).pos, loaded.getDestination(1).pos);
        assertEquals(RoutePlan.Rule.walk, loaded.getRule());
        // A failed load leaves the plan that was already loaded unchanged.
        assertFalse(loaded.load(new File(tmp.getRoot(), "missing").getPath()));
        assertEquals(3, loaded.getDestinationNum());
    }

    @Test
    public void startPointFollowsTheLastGpsFix() {
        // With no fix, updateStartPointByGps leaves the start as it was.
        ShadowGPSManager.lastPosition = null;
        RoutePlan plan = plan("S", "E");
        plan.updateStartPointByGps();
        assertEquals("S", plan.getDestination(0).name);
        ShadowGPSManager.lastPosition = new Point(11639000, 3991000);
        plan.updateStartPointByGps();
        // A fix replaces the start position without adding a destination.
        assertEquals(new Point(11639000, 3991000), plan.getDestination(0).pos);
        assertEquals(2, plan.getDestinationNum());
    }
}
