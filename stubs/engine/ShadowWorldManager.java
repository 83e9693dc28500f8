/* Stand-in for the native engine's part of com.ellaza.mapdal.WorldManager (its native methods): whether the world (map) data is loaded. */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = com.ellaza.mapdal.WorldManager.class, isInAndroidSdk = false)
public class ShadowWorldManager {
    /** True between nativeInit and nativeCleanup; searches and reverse geocoding need it. */
    public static volatile boolean loaded;

    @Implementation
    protected static void nativeInit() {
        loaded = true;
    }

    @Implementation
    protected static void nativeCleanup() {
        loaded = false;
    }

    @Resetter
    public static void reset() {
        loaded = false;
    }
}
