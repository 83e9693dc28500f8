/*
 * Drives the PoiQuery singleton in offline mode against engine shadows and records each callback
 * as "what/extra/data" in events. start() initializes NativeEnv before the query, because init
 * without it throws. tearDown cleans up the query before NativeEnv, and the singleton keeps its
 * state across tests. The tests cover the query kinds, paging, sorting, and how calls behave once
 * cleanup has run.
 */
package com.ellaza.poiquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;

import com.ellaza.mapdal.InitializationException;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.WorldManager;

import engine.ShadowPoiQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PoiQueryTest {
    /**
     * The instance is shared by every test, which is why each test ends with cleanup.
     */
    private final PoiQuery query = PoiQuery.getInstance();
    private final List<String> events = new ArrayList<>();
    /** Near "Market Restaurant", about 340 m from "Central Cafe". */
    private final Point center = new Point(11640310, 3990210);

    @After
    public void tearDown() {
        query.cleanup();
        NativeEnv.cleanup();
    }

    private PoiQueryInitParams params(List<String> log) {
        PoiQueryInitParams p = new PoiQueryInitParams();
        p.pageSize = 10;
        p.searchRange = 1000;
        p.mode = PoiQuery.Mode.offline;
        // The joined string lets whole callback sequences be compared as plain lists.
        p.callback = (what, extra, data) -> log.add(what + "/" + extra + "/" + data);
        return p;
    }

    private void start() throws Exception {
        NativeEnv.init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getFilesDir().getPath());
        query.init(params(events));
    }

    @Test
    public void keywordQueryReportsThroughTheCallback() throws Exception {
        try {
            query.init(params(events));
            fail("init before NativeEnv");
        } catch (InitializationException expected) {
        }
        assertFalse(query.isInited());
        start();
        // Initializing the query also brings up WorldManager.
        assertTrue(WorldManager.getInstance().isInited());
        List<String> other = new ArrayList<>();
        query.init(params(other)); // a second init is ignored, its callback too

        query.queryByKeyword("Market", center, "u1");
        // A query with results reports 1 then 3; the callback passed to the ignored second init
        // never fires.
        assertEquals(Arrays.asList("1/0/u1", "3/0/u1"), events);
        assertEquals(2, query.getTotalResultNumber());
        String name = query.getResultAsPoiFavoriteInfo(0).fav.name;
        // Either name is accepted here; the default order is checked in the sorting test.
        assertTrue(name, Arrays.asList("Central Cafe", "Market Restaurant").contains(name));
        assertTrue(other.isEmpty());

        events.clear();
        // A null center is accepted; a keyword with no match reports 1 followed by 2 with extra 2.
        query.queryByKeyword("Zoo", null, "u2");
        assertEquals(Arrays.asList("1/0/u2", "2/2/u2"), events);
        assertEquals(0, query.getTotalResultNumber());
    }

    @Test
    public void crossRoadBusStationAndRouteQueriesAnswerTheCallback() throws Exception {
        start();
        query.queryCrossRoads("Museum", center, "u1");
        query.queryBusStations("Station", center, "u2");
        // Each query replaces the results, so after the bus station query only its single result
        // is left.
        assertEquals("Museum Road Bus Station", query.getResultAsPoiFavoriteInfo(0).fav.name);
        assertEquals(1, query.getTotalResultNumber());
        query.queryBusStations("Market", center, "u3");
        // No route is planned in this test, and the route query reports 2 with extra 3.
        query.queryByCurrrentRoute(500, center, "u4");
        assertEquals(Arrays.asList("1/0/u1", "3/0/u1", "1/0/u2", "3/0/u2", "1/0/u3", "2/2/u3", "1/0/u4", "2/3/u4"),
                events);
    }

    @Test
    public void pagesMoveByThePageSize() throws Exception {
        start();
        // A page size of 1 spreads the two "Market" results over two pages.
        query.setQueryParams(PoiQuery.PoiQueryParamsType.pageSize, 1);
        query.queryByKeyword("Market", center, null);
        assertTrue(query.hasNextPage());
        events.clear();

        // Each page move reports 4 when it succeeds; moving past the last page or before the first
        // reports 8 with extra 2 and leaves the page index where it was.
        query.loadNextPage("n");
        assertEquals(1, query.getCurrentPageIndex());
        assertEquals(1, query.getCurrentPageFirstResultIndex());
        assertFalse(query.hasNextPage());
        query.loadNextPage("n");
        query.loadPreviousPage("p");
        assertEquals(0, query.getCurrentPageIndex());
        query.loadPreviousPage("p");
        assertEquals(Arrays.asList("4/0/n", "8/2/n", "4/0/p", "8/2/p"), events);
    }

    @Test
    public void sortByDistanceOrdersFromTheCenterAndBack() throws Exception {
        start();
        query.queryByKeyword("Market", center, null);
        assertEquals("Central Cafe", query.getResultAsPoiFavoriteInfo(0).fav.name);
        query.sortByDistance();
        // Market Restaurant sits next to the center, so distance order puts it first, and
        // sortByDefault brings back the earlier order.
        assertEquals("Market Restaurant", query.getResultAsPoiFavoriteInfo(0).fav.name);
        query.sortByDefault();
        assertEquals("Central Cafe", query.getResultAsPoiFavoriteInfo(0).fav.name);
        assertNull(query.getResultRoutePosition(0));
    }

    @Test
    public void callsOutsideInitReturnDefaults() throws Exception {
        start();
        query.setMode(PoiQuery.Mode.offline);
        query.setWmrId(7);
        query.setHostUrl(PoiQuery.HostType.query, "http://127.0.0.1/q");
        query.queryByKeyword("Market", center, null);
        assertEquals(PoiQuery.Mode.offline, query.getMode());
        assertEquals(7, query.getWmrId());
        assertEquals("http://127.0.0.1/q", query.getHostUrl(PoiQuery.HostType.query));
        assertNull(query.getHostUrl(PoiQuery.HostType.nearby));

        // A call that passed the init check and waits for the lock while cleanup runs leaves the
        // released engine alone.
        Object lock = ReflectionHelpers.getStaticField(PoiQuery.class, "mSyncObject");
        Thread worker = new Thread(() -> query.setCallback((what, extra, data) -> events.add("late")));
        synchronized (lock) {
            worker.start();
            // Waiting for BLOCKED with setCallback on top of the stack makes sure the worker is at
            // the lock and not still starting up.
            while (worker.getState() != Thread.State.BLOCKED
                    || !worker.getStackTrace()[0].getMethodName().contains("setCallback")) {
                Thread.sleep(10);
            }
            // cleanup takes the same monitor, which works here because Java monitors are reentrant
            // for the thread that holds them.
            query.cleanup();
        }
        worker.join();
        // The late setCallback does not install its callback in the shadow after cleanup.
        assertNull(ReflectionHelpers.getStaticField(ShadowPoiQuery.class, "callback"));
        assertFalse(WorldManager.getInstance().isInited());
        // cleanup resets the mode to online, the wmr id to -1, the host URLs to null and the
        // results to empty.
        assertEquals(PoiQuery.Mode.online, query.getMode());
        assertEquals(-1, query.getWmrId());
        assertNull(query.getHostUrl(PoiQuery.HostType.query));
        assertEquals(0, query.getTotalResultNumber());
        assertFalse(query.hasNextPage());
        assertNull(query.getResultAsPoiFavoriteInfo(0));
        events.clear();
        query.queryByKeyword("Market", center, null);
        // Queries after cleanup report nothing through the callback.
        assertTrue(events.isEmpty());
    }
}
