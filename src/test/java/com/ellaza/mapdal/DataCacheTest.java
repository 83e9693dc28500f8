/*
 * Exercises the on-disk DataCache under a temporary external storage root. Entries are stored by
 * tag and key with a limit in epoch seconds, then read back, expired, removed and found again
 * after a restart. setUp points DataCacheEnvironment at the temporary folder and reports it
 * mounted before DataCache.init runs. tearDown reverses both settings so later tests see no
 * storage.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /** cache limits in epoch seconds: one long past, one far ahead (the sandbox's clock is not the wall clock) */
    private static final long PAST = -1;
    private static final long LATER = Long.MAX_VALUE;

    @Before
    public void setUp() {
        DataCacheEnvironment.setExternalStorageDirectory(tmp.getRoot().getPath());
        DataCacheEnvironment.setExternalStorageState("mounted");
        DataCache.init(context);
    }

    @After
    public void tearDown() {
        DataCache.cleanup();
        DataCacheEnvironment.setExternalStorageDirectory(null);
        DataCacheEnvironment.setExternalStorageState(null);
    }

    @Test
    public void putGetExpiryAndRemove() {
        byte[] data = {1, 2, 3};
        assertTrue(DataCache.put("t", "k", data, LATER));
        // An entry whose limit has already passed is still written, and put reports success.
        assertTrue(DataCache.put("t", "old", data, PAST));
        // Each tag gets its own directory under .mbcache in the storage root.
        assertTrue(new File(tmp.getRoot(), ".mbcache/t").isDirectory());

        assertArrayEquals(data, DataCache.get("t", "k"));
        // contains still reports the expired entry until get meets it. get then returns null, and
        // afterwards the entry is gone.
        assertTrue(DataCache.contains("t", "old"));
        assertNull(DataCache.get("t", "old"));
        assertFalse(DataCache.contains("t", "old"));
        // An unknown tag gives null rather than an error.
        assertNull(DataCache.get("other", "k"));

        assertTrue(DataCache.remove("t", "k"));
        assertNull(DataCache.get("t", "k"));

        // After cleanup the cache holds nothing, and says so like get does.
        DataCache.cleanup();
        assertFalse(DataCache.contains("t", "k"));
        // Re-initialised so the cache is live again when tearDown calls cleanup.
        DataCache.init(context);
    }

    @Test
    public void initFindsTagsOnDiskAndDestroyEmptiesOneTag() {
        DataCache.put("a", "k", new byte[] {1}, LATER);
        DataCache.put("b", "k", new byte[] {2}, LATER);

        // cleanup followed by init acts as a restart, so init must rediscover tags a and b from
        // their directories on disk.
        DataCache.cleanup();
        DataCache.init(context);
        assertArrayEquals(new byte[] {1}, DataCache.get("a", "k"));

        // destroy empties tag a only; the entry under tag b survives.
        DataCache.destroy("a");
        assertNull(DataCache.get("a", "k"));
        assertArrayEquals(new byte[] {2}, DataCache.get("b", "k"));
    }
}
