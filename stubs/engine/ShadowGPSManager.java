/* Stand-in for the native engine's positioning (com.ellaza.mapdal.GPSManager's natives): keeps each fix that reaches it, and starts/stops the accelerometer and gyroscope feeds with its own init/cleanup. */
package engine;

import android.graphics.Point;

import com.ellaza.mapdal.AccelerometerManager;
import com.ellaza.mapdal.GyroscopeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.ellaza.mapdal.GPSManager", isInAndroidSdk = false)
public class ShadowGPSManager {
    /** The last fix that reached the engine (x = longitude, y = latitude, both x100000); null before any. */
    public static volatile Point lastPosition;

    /** One fix as the engine got it. */
    public static class Fix {
        public final boolean valid;
        public final int longitude, latitude, altitude, hop, ori, speed, satellites;

        Fix(boolean valid, int longitude, int latitude, int altitude, int hop, int ori, int speed, int satellites) {
            this.valid = valid;
            this.longitude = longitude;
            this.latitude = latitude;
            this.altitude = altitude;
            this.hop = hop;
            this.ori = ori;
            this.speed = speed;
            this.satellites = satellites;
        }
    }

    /** Every fix since the engine's GPS init, oldest first. */
    public static final List<Fix> fixes = new CopyOnWriteArrayList<>();
    static volatile int signalLostDelay;

    @Implementation
    protected static void nativeInit() {
        lastPosition = null;
        fixes.clear();
        ReflectionHelpers.callStaticMethod(AccelerometerManager.class, "init");
        ReflectionHelpers.callStaticMethod(GyroscopeManager.class, "init");
    }

    @Implementation
    protected static void nativeCleanup() {
        ReflectionHelpers.callStaticMethod(GyroscopeManager.class, "cleanup");
        ReflectionHelpers.callStaticMethod(AccelerometerManager.class, "cleanup");
    }

    @Implementation
    protected static void nativeSetSignalLostDelay(int ms) {
        signalLostDelay = ms;
    }

    @Implementation
    protected static void nativeCallback(boolean valid, int longitude, int latitude, int altitude, int hop,
            int ori, int speed, int satelliteMaxNumber, int satelliteNumber, short[] satId, short[] elevation,
            short[] azimuth, short[] SNRatio, int startIndex) {
        fixes.add(new Fix(valid, longitude, latitude, altitude, hop, ori, speed, satelliteNumber));
        lastPosition = new Point(longitude, latitude);
    }
}
