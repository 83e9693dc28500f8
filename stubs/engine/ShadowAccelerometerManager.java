/* Stand-in for the native engine's accelerometer input (com.ellaza.mapdal.AccelerometerManager.nativeCallback): keeps each frame it gets. */
package engine;

import com.ellaza.mapdal.AccelerometerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = AccelerometerManager.class, isInAndroidSdk = false)
public class ShadowAccelerometerManager {
    /** Frames that reached the engine, oldest first. */
    public static final List<AccelerometerManager.AccelerometerData> frames = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeCallback(int accuracy, long timeStamp, double x, double y, double z) {
        frames.add(new AccelerometerManager.AccelerometerData(accuracy, timeStamp, x, y, z));
    }
}
