/*
 * Checks the licence facades SdkAuth and Auth in a state where no licence is granted. After
 * NativeEnv.init, SdkAuth reports zero permissions, zero times and text from its tables; before
 * init it falls back to fixed placeholder strings. Auth is never initialised, so every query
 * returns its refusing default and init throws. Calls made off the main thread must raise
 * IllegalStateException and leave Auth's enable flags untouched. tearDown cleans up NativeEnv even
 * in tests that never inited it.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkAuthTest {
    /**
     * The singleton outlives each test; only NativeEnv is reset between tests.
     */
    private final SdkAuth sdkAuth = SdkAuth.getInstance();

    private void initEnv() {
        Context context = RuntimeEnvironment.getApplication();
        NativeEnv.init(context, context.getFilesDir().getPath());
    }

    @After
    public void tearDown() {
        NativeEnv.cleanup();
    }

    // Job 11: an app starts the SDK and reads its licence state; the licence module grants nothing.
    @Test
    public void licenceStateAfterInitHasNoPermissions() {
        initEnv();
        int permissions = sdkAuth.getPermissions();
        assertEquals(0, permissions);
        assertEquals("No Permissions", sdkAuth.permissionsToString(permissions));
        // A time with nothing behind it prints as the zero timestamp.
        assertEquals("0000-00-00 00:00:00", sdkAuth.getExpiredTime().toString());
        assertEquals("0000-00-00 00:00:00", sdkAuth.getUpdateTime().toString());
        assertEquals(Auth.Error.otherError, Auth.getInstance().checkLicense());
    }

    @Test
    public void textsFollowTheirTables() {
        initEnv();
        // Permissions form a bit mask whose names are joined by commas. 13 and 0x13 share only bit
        // 0, and Map appears in both texts. 0x20 matches no name and gives No Permissions.
        assertEquals("LocationServices,Navigation,Map", sdkAuth.permissionsToString(13));
        assertEquals("Map,POIQuery,BusQuery", sdkAuth.permissionsToString(0x13));
        assertEquals("No Permissions", sdkAuth.permissionsToString(0x20));
        assertEquals("License is expired", sdkAuth.errorCodeToString(SdkAuth.ErrorCode.expired));
        assertEquals("Activation limit reached", sdkAuth.errorCodeToString(SdkAuth.ErrorCode.keyUpLimit));
        // An unknown code falls back to Unknown Error.
        assertEquals("Unknown Error", sdkAuth.errorCodeToString(999));
    }

    @Test
    public void beforeInitEverythingFallsBack() {
        // Before init the texts are Uninitialized! and an empty string, while the numeric queries
        // still give 0 and the zero time.
        assertEquals("Uninitialized!", sdkAuth.errorCodeToString(SdkAuth.ErrorCode.expired));
        assertEquals("", sdkAuth.permissionsToString(13));
        assertEquals(0, sdkAuth.getPermissions());
        assertEquals("0000-00-00 00:00:00", sdkAuth.getExpiredTime().toString());
    }

    // Auth is never initialised in this mode: its gates hold and give their refusing defaults.
    @Test
    public void dataLicenceFacadeStaysClosed() throws Exception {
        Auth auth = Auth.getInstance();
        assertFalse(auth.dataIsAvailable("data"));
        assertEquals(Auth.Error.noPermission, auth.getDataPermissionState("data"));
        assertEquals(Auth.Error.noPermission, auth.getDataInfo("data", new DataInfo()));
        assertEquals(0, auth.getAllDataInfo().length);
        assertFalse(auth.reloadLicense("/nowhere"));
        assertEquals("", auth.getLicenseUpdateTime());
        assertNull(auth.getLimitations());
        // init must throw, and the catch confirms that Auth is still not inited afterwards.
        try {
            auth.init("app", "licence");
            fail();
        } catch (RuntimeException expected) {
            assertFalse(auth.isInited());
        }
        // The OR of skipDeviceId and other reads back as 0x05, and none clears every flag.
        auth.enable(Auth.AuthDisable.skipDeviceId | Auth.AuthDisable.other);
        assertEquals(0x05, auth.isEnabled());
        auth.enable(Auth.AuthDisable.none);
        assertEquals(0, auth.isEnabled());
    }

    @Test
    public void authCallsOffTheMainThreadAreRefused() throws Exception {
        // The flags are read first so the final assertion proves that the refused enable(all)
        // changed nothing.
        int flags = Auth.getInstance().isEnabled();
        // The array carries each throwable out of the worker, and join makes them visible before
        // the assertions.
        Throwable[] caught = new Throwable[2];
        Thread thread = new Thread(() -> {
            try {
                Auth.getInstance().getLimitations();
            } catch (Throwable t) {
                caught[0] = t;
            }
            try {
                Auth.getInstance().enable(Auth.AuthDisable.all);
            } catch (Throwable t) {
                caught[1] = t;
            }
        });
        thread.start();
        thread.join();
        assertEquals(IllegalStateException.class, caught[0].getClass());
        assertEquals(IllegalStateException.class, caught[1].getClass());
        assertEquals(flags, Auth.getInstance().isEnabled());
    }
}
