/* Stand-in for the native engine's part of com.ellaza.map.IconOverlay: icon image, animation, scale, position, orient angle on the object record. */
package engine;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ellaza.map.IconOverlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IconOverlay.class, isInAndroidSdk = false)
public class ShadowIconOverlay {

    private static long icon(Object image, boolean flip) {
        ShadowMark.Obj o = new ShadowMark.Obj();
        o.image = image;
        o.flip = flip;
        return ShadowMark.create(o);
    }

    /**
     * The url is stored as the image without being fetched or decoded, so an unreachable url still
     * yields an object.
     */
    @Implementation
    protected static long nativeCreate(String url, boolean flip) { return icon(url, flip); }

    @Implementation
    protected static long nativeCreateWithBitmap(Bitmap bitmap, boolean flip) { return icon(bitmap, flip); }

    @Implementation
    protected static void nativeSetImage(long object, String url) { ShadowMark.obj(object).image = url; }

    /**
     * The frame count and url are only recorded on the object record; no frames are ever cycled.
     */
    @Implementation
    protected static void nativeMarkAsAnimated(long object, int count, String url) {
        ShadowMark.obj(object).frames = count;
        ShadowMark.obj(object).animUrl = url;
    }

    @Implementation
    protected static void nativeSetScaleFactor(long object, float factor) { ShadowMark.obj(object).scale = factor; }

    @Implementation
    protected static float nativeGetScaleFactor(long object) { return ShadowMark.obj(object).scale; }

    @Implementation
    protected static void nativeSetPosition(long object, int x, int y) { ShadowMark.nativeSetPosition(object, x, y, false); }

    @Implementation
    protected static Point nativeGetPosition(long object) { return (Point) ShadowMark.nativeGetPosition(object, false); }

    @Implementation
    protected static void nativeSetOrientAngle(long object, float angle) { ShadowMark.obj(object).angle = angle; }

    @Implementation
    protected static float nativeGetOrientAngle(long object) { return ShadowMark.obj(object).angle; }

    @Implementation
    protected static void nativeKeepSizeDespiteDistance(long object, boolean keep) { ShadowMark.obj(object).keepSize = keep; }

    @Implementation
    protected static boolean nativeIsKeepSizeDespiteDistance(long object) { return ShadowMark.obj(object).keepSize; }
}
