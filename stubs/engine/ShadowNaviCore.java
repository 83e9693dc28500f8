/* Stand-in for the native engine's part of com.ellaza.mapdal.NaviCore: its version, the last data change and the language setting. */
package engine;

import com.ellaza.mapdal.NaviCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NaviCore.class, isInAndroidSdk = false)
public class ShadowNaviCore {
    /** The version this stand-in reports for the engine. */
    public static final String VERSION = "stand-in 1.0.0";

    static volatile int language = NaviCore.LanguageType.chs;

    @Implementation
    protected static String nativeGetVersion() {
        return VERSION;
    }

    /** The version of the data last applied through the data store, 0 before any. */
    @Implementation
    protected static int nativeGetLastDataChangeVersion() {
        return ShadowNaviDataManager.lastChangeVersion;
    }

    @Implementation
    protected static void nativeSetLanguage(int type) {
        language = type;
    }

    @Implementation
    protected static int nativeGetLanguage() {
        return language;
    }
}
