/* Stand-in for the native engine's data licence module behind com.ellaza.mapdal.Auth: it stores the disable flags; everything else is never reached (Auth is never initialised). */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = com.ellaza.mapdal.Auth.class, isInAndroidSdk = false)
public class ShadowAuth {
    private static int disableFlag;

    @Implementation
    protected static void nativeEnable(int flag) {
        disableFlag = flag;
    }

    @Implementation
    protected static int nativeIsEnabled() {
        return disableFlag;
    }
}
