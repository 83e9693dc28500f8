/* Stand-in for the native engine's gyroscope input (com.ellaza.mapdal.GyroscopeManager's natives): keeps each frame and the last information it gets. */
package engine;

import com.ellaza.mapdal.GyroscopeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = GyroscopeManager.class, isInAndroidSdk = false)
public class ShadowGyroscopeManager {
    /** Frames that reached the engine, oldest first. */
    public static final List<GyroscopeManager.GyroscopeData> frames = new CopyOnWriteArrayList<>();
    /** The last information set, or null. */
    public static volatile GyroscopeManager.GyroscopeInformation information;

    @Implementation
    protected static void nativeCallback(boolean dirSwitch, int deltaTime, int temperature, double speed, double gyroOutX, double gyroOutY, double gyroOutZ) {
        frames.add(new GyroscopeManager.GyroscopeData(dirSwitch, deltaTime, temperature, speed, gyroOutX, gyroOutY, gyroOutZ));
    }

    @Implementation
    protected static void nativeSetInfomation(int installDegree, double reckonTime, boolean reckonAlongGpsDirection) {
        information = new GyroscopeManager.GyroscopeInformation(installDegree, reckonTime, reckonAlongGpsDirection);
    }
}
