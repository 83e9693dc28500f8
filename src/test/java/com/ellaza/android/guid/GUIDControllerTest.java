/*
 * Robolectric tests for the GUID store, which keeps one GUID in memory, in a cache file under
 * internal storage and in preferences, plus a per-caller first-use record. setUp clears the static
 * cachedGuid to stand for a new process, marks external storage mounted and deletes the cache
 * file. The tests then remove one copy at a time to check that each remaining copy restores the
 * same GUID, and that a bad or missing sign replaces it.
 */
package com.ellaza.android.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GUIDControllerTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("mapbar_guid", Context.MODE_PRIVATE);
        forget();
        // Mounted storage lets the store write its cache file; the tests for unmounted storage
        // switch this off again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cacheFile().delete();
    }

    /** A fresh process: nothing loaded yet. */
    private static void forget() {
        ReflectionHelpers.setStaticField(GUIDController.class, "cachedGuid", null);
    }

    private File cacheFile() {
        // The path where the store writes its cache file, so tests can check for it or delete it.
        return new File(StoragePaths.getInternalPath(context), "guid.cache");
    }

    @Test
    public void getRandomGuidCreatesOneGuidAndStoresIt() {
        String guid = GUIDController.getRandomGUID(context);
        // Uppercase hex in 8-4-4-4-12 groups; the second call returns the same value, and both the
        // file and the preferences then hold it.
        assertTrue(guid, guid.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        assertEquals(guid, GUIDController.getRandomGUID(context));
        assertTrue(cacheFile().isFile());
        assertEquals(guid, prefs.getString("guid", null));
    }

    @Test
    public void freshStateReloadsTheGuidFromFileOrPreferences() {
        String guid = GUIDController.getRandomGUID(context);

        // With the file gone and memory cleared, the GUID comes back from preferences.
        cacheFile().delete();
        forget();
        assertEquals(guid, GUIDController.getRandomGUID(context));
        // Loading from the preferences wrote the file again.
        assertTrue(cacheFile().isFile());

        // With preferences cleared as well, the file written again above supplies the GUID.
        prefs.edit().clear().commit();
        forget();
        assertEquals(guid, GUIDController.getRandomGUID(context));
    }

    @Test
    public void unmountedStorageKeepsTheGuidInPreferencesOnly() {
        // Storage removed means no file is written, yet preferences alone carry the GUID across a
        // reload.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String guid = GUIDController.getRandomGUID(context);
        assertFalse(cacheFile().exists());
        forget();
        assertEquals(guid, GUIDController.getRandomGUID(context));
    }

    @Test
    public void wrongOrMissingSignGivesANewGuid() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String old = "01234567-89AB-CDEF-0123-456789ABCDEF";
        // A stored GUID whose sign does not match is rejected and replaced.
        prefs.edit().putString("guid", old).putString("sign", "0123456789abcdef0123456789abcdef").commit();
        String guid = GUIDController.getRandomGUID(context);
        assertNotEquals(old, guid);

        // A GUID stored with no sign at all is rejected too, giving a third, different GUID.
        prefs.edit().clear().putString("guid", old).commit();
        forget();
        String next = GUIDController.getRandomGUID(context);
        assertNotEquals(old, next);
        assertNotEquals(guid, next);

        // The new one is signed, so the next load accepts it.
        forget();
        assertEquals(next, GUIDController.getRandomGUID(context));
    }

    @Test
    public void firstUseIsRecordedPerCallerAndSurvivesAReload() {
        // Any non-empty caller counts as a first use until firstUse records it, while an empty
        // caller never does.
        assertTrue(GUIDController.isFirstUsed(context, "nav"));
        assertTrue(GUIDController.isFirstUsed(context, "map"));
        assertFalse(GUIDController.isFirstUsed(context, ""));

        GUIDController.firstUse(context, "nav");
        assertFalse(GUIDController.isFirstUsed(context, "nav"));
        assertTrue(GUIDController.isFirstUsed(context, "map"));
        // A name inside another caller's name is a caller of its own.
        assertTrue(GUIDController.isFirstUsed(context, "na"));
        GUIDController.firstUse(context, "map");
        String guid = GUIDController.getRandomGUID(context);

        // After a reload both callers are still recorded, kept in preferences as a comma-joined
        // list in call order, and the GUID is unchanged.
        forget();
        assertFalse(GUIDController.isFirstUsed(context, "nav"));
        assertFalse(GUIDController.isFirstUsed(context, "map"));
        assertEquals(guid, GUIDController.getRandomGUID(context));
        assertEquals("nav,map", prefs.getString("callerId", null));
    }
}
