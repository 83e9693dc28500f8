/* Stand-in for the native engine's part of com.ellaza.map.ModelOverlay: model url, size, heading and scale on the object record. */
package engine;

import com.ellaza.map.ModelOverlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * nativeCreate registers the record in ShadowMark's shared map, so Mark's natives also work on the
 * returned handle.
 */
@Implements(value = ModelOverlay.class, isInAndroidSdk = false)
public class ShadowModelOverlay {

    @Implementation
    protected static long nativeCreate(String url, boolean flip) {
        ShadowMark.Obj o = new ShadowMark.Obj();
        o.url = url;
        o.flip = flip;
        return ShadowMark.create(o);
    }

    @Implementation
    protected static void nativeSetSize(long object, int width) { ShadowMark.obj(object).size = width; }

    @Implementation
    protected static int nativeGetSize(long object) { return ShadowMark.obj(object).size; }

    @Implementation
    protected static void nativeSetHeading(long object, int heading) { ShadowMark.obj(object).heading = heading; }

    @Implementation
    protected static int nativeGetHeading(long object) { return ShadowMark.obj(object).heading; }

    @Implementation
    protected static void nativeSetScaleFactor(long object, float scaleFactor) { ShadowMark.obj(object).scale = scaleFactor; }

    @Implementation
    protected static float nativeGetScaleFactor(long object) { return ShadowMark.obj(object).scale; }
}
