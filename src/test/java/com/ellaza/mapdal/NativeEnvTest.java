/*
 * Checks NativeEnv's global state through a full init and cleanup cycle. Before init it reports
 * not inited and an empty root. init records the context, the root directory and the calling
 * thread as the main thread, and cleanup returns everything to the empty state. enforceMainThread
 * is called from the test thread and from a worker. The worker's throwable comes back through an
 * AtomicReference, because an exception on another thread does not reach JUnit.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeEnvTest {
    @After
    public void tearDown() {
        NativeEnv.cleanup();
    }

    @Test
    public void appRunsUnderTheManifestPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.ellaza.android.activity.recognition", context.getPackageName());
    }

    @Test
    public void initHoldsTheEnvironmentUntilCleanup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(NativeEnv.isInited());
        assertEquals("", NativeEnv.getRootDirectory());

        String root = context.getFilesDir().getPath();
        NativeEnv.init(context, root);
        assertTrue(NativeEnv.isInited());
        assertEquals(root, NativeEnv.getRootDirectory());
        assertSame(context, NativeEnv.getContext());
        // The main thread is whichever thread called init, here the test thread.
        assertEquals(Thread.currentThread().getId(), NativeEnv.getMainThreadId());
        NativeEnv.enforceMainThread();

        AtomicReference<Throwable> offMain = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                NativeEnv.enforceMainThread();
            } catch (Throwable t) {
                offMain.set(t);
            }
        });
        worker.start();
        // join ensures the worker has finished and its result is visible before the assertion.
        worker.join();
        assertTrue(offMain.get() instanceof IllegalStateException);

        NativeEnv.cleanup();
        assertFalse(NativeEnv.isInited());
        assertEquals("", NativeEnv.getRootDirectory());
    }
}
