/*
 * Feeds GPS fixes, accelerometer events and gyroscope samples in through GPSManager, the
 * SensorManager listener and GyroscopeManager. It then checks what each source handed to the
 * engine, as recorded in ShadowGPSManager, ShadowAccelerometerManager and ShadowGyroscopeManager.
 * setUp adds an accelerometer to the sensor service, clears the recorded accelerometer and
 * gyroscope frames, then inits NativeEnv. NativeEnv.cleanup, called in the tests and in tearDown,
 * must stop the accelerometer and gyroscope feeds.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;

import engine.ShadowAccelerometerManager;
import engine.ShadowGPSManager;
import engine.ShadowGyroscopeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 15: GPS fixes, accelerometer and gyroscope frames to the engine. */
@RunWith(RobolectricTestRunner.class)
public class SensorFeedTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Sensor accelerometer;

    @Before
    public void setUp() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        ShadowAccelerometerManager.frames.clear();
        ShadowGyroscopeManager.frames.clear();
        NativeEnv.init(RuntimeEnvironment.getApplication(), dir.getRoot().getPath());
    }

    @After
    public void tearDown() {
        NativeEnv.cleanup();
    }

    /**
     * Speed is fixed at 10 m/s; bearing and accuracy vary to cover orientation and validity.
     */
    private static Location fix(double lon, double lat, float bearing, float accuracy) {
        Location l = new Location("gps");
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setBearing(bearing);
        l.setSpeed(10f);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void fixesReachTheEngine() {
        // Accuracies of 12.3 m and 10 m give valid fixes and 500 m gives an invalid one. The
        // invalid fix is still passed on, because valid fixes came before it.
        GPSManager.updateGPSInfo(fix(116.5, 39.75, 0f, 12.3f));
        GPSManager.updateGPSInfo(fix(116.75, 39.5, 180f, 10f));
        GPSManager.updateGPSInfo(fix(117.0, 39.25, 90f, 500f));
        assertEquals(3, ShadowGPSManager.fixes.size());
        ShadowGPSManager.Fix first = ShadowGPSManager.fixes.get(0);
        assertTrue(first.valid);
        // Degrees become integers times 100000: 116.5 gives 11650000 and 39.75 gives 3975000.
        assertEquals(11650000, first.longitude);
        assertEquals(3975000, first.latitude);
        // Bearing runs clockwise from north, while the engine angle runs counterclockwise from
        // east. So a bearing of 0 gives 90, and 180 gives 270.
        assertEquals(90, first.ori); // north, counted from east
        assertEquals(25, first.hop);
        assertEquals(1280, first.speed);
        assertEquals(270, ShadowGPSManager.fixes.get(1).ori);
        assertFalse(ShadowGPSManager.fixes.get(2).valid);
        // lastPosition follows the latest fix, even the invalid one.
        assertEquals(new Point(11700000, 3925000), ShadowGPSManager.lastPosition);
    }

    @Test
    public void nothingReachesTheEngineBeforeAValidFix() {
        // A first fix with 500 m accuracy is not forwarded, and a null fix is ignored without
        // throwing.
        GPSManager.updateGPSInfo(fix(116.5, 39.75, 0f, 500f));
        GPSManager.updateGPSInfo(null);
        assertTrue(ShadowGPSManager.fixes.isEmpty());
        assertNull(ShadowGPSManager.lastPosition);
    }

    @Test
    public void accelerometerFramesReachTheEngineUntilCleanup() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setAccuracy(3).setTimestamp(42L)
                .setValues(new float[] {1f, 2f, 9.5f}).build();
        // Registered listeners are called directly, so the frame is recorded before the assertion.
        shadowOf(sm).sendSensorEventToListeners(event);
        assertEquals(1, ShadowAccelerometerManager.frames.size());
        assertEquals(9.5, ShadowAccelerometerManager.frames.get(0).z, 1e-6);
        assertEquals(42L, ShadowAccelerometerManager.frames.get(0).timeStamp);

        // After cleanup the listener no longer records anything, so the same event adds no frame.
        NativeEnv.cleanup();
        shadowOf(sm).sendSensorEventToListeners(event);
        assertEquals(1, ShadowAccelerometerManager.frames.size());
    }

    @Test
    public void gyroscopeFramesReachTheEngineOnlyWhileStarted() throws Exception {
        // Of these constructor values, only the last, gyroOutZ at -1.5, is checked.
        final GyroscopeManager.GyroscopeData data = new GyroscopeManager.GyroscopeData(true, 100, 25, 36.0, 0.5, 0.0, -1.5);
        Runnable send = new Runnable() {
            @Override
            public void run() {
                GyroscopeManager.onDataChanged(data);
            }
        };
        // The sample is sent from a worker thread, so onDataChanged must accept off-main calls;
        // join makes the frame visible afterwards.
        Thread t = new Thread(send);
        t.start();
        t.join();
        assertEquals(1, ShadowGyroscopeManager.frames.size());
        assertEquals(-1.5, ShadowGyroscopeManager.frames.get(0).gyroOutZ, 1e-9);

        NativeEnv.cleanup();
        t = new Thread(send);
        t.start();
        t.join();
        // After cleanup the sample is dropped, so the count stays at one.
        assertEquals(1, ShadowGyroscopeManager.frames.size());
    }
}
