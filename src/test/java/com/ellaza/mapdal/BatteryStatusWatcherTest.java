/*
 * Checks that the battery watcher started by NativeEnv.init reads the sticky battery broadcast
 * already present, follows later broadcasts, and stops following them after NativeEnv.cleanup.
 * sendBattery posts a sticky ACTION_BATTERY_CHANGED intent and drains the main looper, so the
 * receiver runs before state() reads the watcher's static fields. tearDown's cleanup keeps the
 * receiver from running on into other tests.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusWatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NativeEnv.cleanup();
    }

    /**
     * The expected percentage is level over scale times 100: 3 of 4 gives 75, and 1 of 4 gives 25.
     */
    private void sendBattery(int level, int scale, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        context.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "percentage/charger" as the engine reads them. */
    private static String state() {
        return ReflectionHelpers.getStaticField(BatteryStatusWatcher.class, "mCurrentPercentage") + "/"
                + ReflectionHelpers.getStaticField(BatteryStatusWatcher.class, "mIsChargerConnected");
    }

    @Test
    public void stickyBatteryStateIsTakenAtInitAndFollowedUntilCleanup() {
        // This broadcast is sent before init, so 75/true can only come from the sticky intent read
        // at registration. Any non-zero plugged value counts as a connected charger.
        sendBattery(3, 4, BatteryManager.BATTERY_PLUGGED_USB);
        NativeEnv.init(context, tmp.getRoot().getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("75/true", state());

        sendBattery(1, 4, 0);
        assertEquals("25/false", state());

        // After cleanup the full AC broadcast must be ignored, which leaves the last state at
        // 25/false.
        NativeEnv.cleanup();
        sendBattery(4, 4, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("25/false", state());
    }
}
