/* Stand-in for the native engine's part of com.ellaza.poiquery.ReverseGeocoder (its native methods): finds the POI of stubs/poi_data.txt nearest a point, per handle, and reports through the InternalEventHandler. */
package engine;

import android.graphics.Point;

import com.ellaza.poiquery.ReverseGeocoder;
import com.ellaza.poiquery.ReverseGeocoderDetail;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = com.ellaza.poiquery.ReverseGeocoder.class, isInAndroidSdk = false)
public class ShadowReverseGeocoder {
    /** Farthest a POI may lie from the requested point, in metres. */
    public static final int RANGE = 500;

    private static final class Geocoder {
        Object handler;
        int mode;
        String hostUrl;
        ReverseGeocoderDetail result;
    }

    private static final Map<Long, Geocoder> handles = new ConcurrentHashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static long nativeAlloc(
            @ClassName("com.ellaza.poiquery.ReverseGeocoder$InternalEventHandler") Object handler) {
        Geocoder g = new Geocoder();
        g.handler = handler;
        handles.put(nextHandle, g);
        return nextHandle++;
    }

    @Implementation
    protected static void nativeSetMode(long handle, int mode) {
        Geocoder g = handles.get(handle);
        if (g != null) {
            g.mode = mode;
        }
    }

    @Implementation
    protected static int nativeGetMode(long handle) {
        Geocoder g = handles.get(handle);
        return g == null ? 0 : g.mode;
    }

    @Implementation
    protected static void nativeSetHostUrl(long handle, String url) {
        Geocoder g = handles.get(handle);
        if (g != null) {
            g.hostUrl = url;
        }
    }

    @Implementation
    protected static String nativeGetHostUrl(long handle) {
        Geocoder g = handles.get(handle);
        return g == null ? null : g.hostUrl;
    }

    /** Reports started, then succeeded with the nearest POI within RANGE, or failed (noData without world data, noResult with none in range). */
    @Implementation
    protected static void nativeStart(long handle, int x, int y) {
        Geocoder g = handles.get(handle);
        if (g == null) {
            return;
        }
        g.result = null;
        fire(g, ReverseGeocoder.Event.started, ReverseGeocoder.Error.none);
        if (!ShadowWorldManager.loaded) {
            fire(g, ReverseGeocoder.Event.failed, ReverseGeocoder.Error.noData);
            return;
        }
        PoiData.Poi best = null;
        for (PoiData.Poi p : PoiData.POIS) {
            double d = PoiData.distance(p.x, p.y, x, y);
            if (d <= RANGE && (best == null || d < PoiData.distance(best.x, best.y, x, y))) {
                best = p;
            }
        }
        if (best == null) {
            fire(g, ReverseGeocoder.Event.failed, ReverseGeocoder.Error.noResult);
            return;
        }
        g.result = new ReverseGeocoderDetail();
        g.result.name = best.name;
        g.result.address = best.address;
        g.result.pos = new Point(best.x, best.y);
        fire(g, ReverseGeocoder.Event.succeeded, ReverseGeocoder.Error.none);
    }

    @Implementation
    protected static ReverseGeocoderDetail nativeGetResult(long handle) {
        Geocoder g = handles.get(handle);
        return g == null ? null : g.result;
    }

    @Implementation
    protected static void nativeCancel(long handle) {
        Geocoder g = handles.get(handle);
        if (g != null) {
            fire(g, ReverseGeocoder.Event.canceled, ReverseGeocoder.Error.none);
        }
    }

    @Implementation
    protected static void nativeDestory(long handle) {
        handles.remove(handle);
    }

    private static void fire(Geocoder g, int status, int error) {
        ReflectionHelpers.callInstanceMethod(g.handler, "onReverseGeoRequest",
                ClassParameter.from(int.class, status), ClassParameter.from(int.class, error));
    }

    @Resetter
    public static void reset() {
        handles.clear();
    }
}
