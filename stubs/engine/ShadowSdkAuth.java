/* Stand-in for the native engine's licence module behind com.ellaza.mapdal.SdkAuth: it holds no licence, so it grants nothing. */
package engine;

import com.ellaza.mapdal.DateTime;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = com.ellaza.mapdal.SdkAuth.class, isInAndroidSdk = false)
public class ShadowSdkAuth {
    private static String serverUrlBase;
    private static String timeServerUrlBase;
    private static boolean enabled;

    @Implementation
    protected static void nativeSetServerUrlBase(String url) {
        serverUrlBase = url;
    }

    @Implementation
    protected static void nativeSetTimeServerUrlBase(String url) {
        timeServerUrlBase = url;
    }

    @Implementation
    protected static void nativeEnable(boolean enable) {
        enabled = enable;
    }

    @Implementation
    protected static boolean nativeIsEnable() {
        return enabled;
    }

    /** No licence was ever updated: all fields zero. */
    @Implementation
    protected static DateTime nativeGetUpdateTime() {
        return zero();
    }

    /** No licence is held, so no permission bit is set. */
    @Implementation
    protected static int nativeGetPermissions() {
        return 0;
    }

    /** No licence, no expiry date: all fields zero. */
    @Implementation
    protected static DateTime nativeGetExpiredTime() {
        return zero();
    }

    private static DateTime zero() {
        return new DateTime((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
    }
}
