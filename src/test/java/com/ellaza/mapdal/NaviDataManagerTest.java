/*
 * Exercises the NaviDataManager singleton over a temporary data root. It covers engine version and
 * language, the entity list, applying and deleting a region, purchased-data rights and the
 * main-thread guard. setUp inits NativeEnv first because dm.init needs it, as
 * initBeforeNativeEnvThrows shows. tearDown cleans up the manager only if a test inited it, then
 * cleans up NativeEnv. Because the manager is one shared instance, each test must leave it
 * uninitialised.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: engine version and language, the offline data store. */
@RunWith(RobolectricTestRunner.class)
public class NaviDataManagerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * The same object is used by every test, so its state carries over unless tearDown cleans it
     * up.
     */
    private final NaviDataManager dm = NaviDataManager.getInstance();

    @Before
    public void setUp() {
        NativeEnv.init(RuntimeEnvironment.getApplication(), dir.getRoot().getPath());
    }

    @After
    public void tearDown() {
        if (dm.isInited()) dm.cleanup();
        NativeEnv.cleanup();
    }

    @Test
    public void versionLanguageAndApplyDeleteCycle() throws Exception {
        assertFalse(NaviCore.getVersion().isEmpty());
        NaviCore.setLanguage(NaviCore.LanguageType.enu);
        assertEquals(NaviCore.LanguageType.enu, NaviCore.getLanguage());

        dm.init();
        // The data root starts with four entities, and beijing sits at index 1.
        assertEquals(4, dm.getEntityNumber());
        NaviDataEntity beijing = dm.getEntityByDataId("beijing");
        assertEquals("Beijing", beijing.name);
        assertFalse(beijing.hasLocalData);
        // Without local data, applying needs 10485760 bytes (10 MiB); once the data is applied
        // this drops to 0.
        assertEquals(10485760L, beijing.getDiskSpaceForApply());
        assertEquals("beijing", dm.getEntityByIndex(1).dataId);

        final List<Integer> events = new ArrayList<>();
        dm.registerListener(new NaviDataManager.Listener() {
            @Override
            public void onNaviDataManagerEvent(int event, Object data) {
                events.add(event);
            }
        });
        // Listener events arrive during applyData itself, in order: started, one progress change,
        // then succeed.
        assertTrue(dm.applyData(beijing));
        assertEquals(Arrays.asList(NaviDataManager.Event.applyStarted, NaviDataManager.Event.applyProgressChanged,
                NaviDataManager.Event.applySucceed), events);
        NaviDataEntity applied = dm.getEntityByDataId("beijing");
        assertTrue(applied.hasLocalData);
        assertEquals(0L, applied.getDiskSpaceForApply());
        // Applying also makes the entity's new version the engine's last data change version.
        assertEquals(applied.newVersion, NaviCore.getLastDataChangeVersion());

        dm.deleteLocalData(applied);
        assertFalse(dm.getEntityByDataId("beijing").hasLocalData);
    }

    @Test
    public void missesGiveNullAndUninitialisedCallsAreInert() throws Exception {
        // Before init the count is -1, and lookups and apply give null or false instead of
        // throwing.
        assertEquals(-1, dm.getEntityNumber());
        assertNull(dm.getEntityByDataId("beijing"));
        assertFalse(dm.applyDataByIndex(0));

        dm.init();
        assertNull(dm.getEntityByIndex(99));
        assertNull(dm.getEntityByDataId("nowhere"));
        // A negative index is refused, and an out-of-range index gives null rather than an
        // exception.
        assertFalse(dm.applyDataByIndex(-1));
    }

    @Test
    public void dataLicenceCheckRefuses() throws Exception {
        dm.init();
        // The ids are a comma-separated list. A purchased id sets the VIP right, yet checkDataAuth
        // still returns false.
        dm.setPurchasedDataIds("beijing,shanghai");
        NaviDataEntity beijing = dm.getEntityByDataId("beijing");
        assertTrue(beijing.hasVipRight);
        assertFalse(beijing.checkDataAuth());
    }

    @Test
    public void offMainThreadCallsFail() throws Exception {
        dm.init();
        final NaviDataEntity base = dm.getEntityByIndex(0);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dm.applyData(base);
                } catch (Throwable e) {
                    error.set(e);
                }
            }
        });
        t.start();
        t.join();
        assertTrue(error.get() instanceof IllegalStateException);
    }

    @Test(expected = InitializationException.class)
    public void initBeforeNativeEnvThrows() throws Exception {
        // Undoes setUp's init so that dm.init finds no environment.
        NativeEnv.cleanup();
        dm.init();
    }
}
