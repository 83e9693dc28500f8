/* Stand-in for the native engine's part of com.ellaza.map.Overlay: color, layer, index, selection, bounding box and hit test on the object record. */
package engine;

import android.graphics.Point;

import com.ellaza.map.Overlay;
import com.ellaza.mapdal.NdsPoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Overlay.class, isInAndroidSdk = false)
public class ShadowOverlay {

    @Implementation
    protected static void nativeDestroy(long overlay) { ShadowMark.OBJECTS.remove(overlay); }

    @Implementation
    protected static void nativeSetColor(long object, int color) { ShadowMark.obj(object).color = color; }

    @Implementation
    protected static int nativeGetColor(long object) { return ShadowMark.obj(object).color; }

    @Implementation
    protected static int nativeGetLayer(long object) { return ShadowMark.obj(object).layer; }

    @Implementation
    protected static void nativeSetLayer(long object, int layer) { ShadowMark.obj(object).layer = layer; }

    /** Position in its renderer's overlay list, -1 when on no renderer. */
    @Implementation
    protected static int nativeGetIndex(long object) {
        ShadowMapRenderer.R r = ShadowMapRenderer.RENDERERS.get(ShadowMark.obj(object).owner);
        return r == null ? -1 : r.overlays.indexOf(object);
    }

    /**
     * Hits when (x, y) lies in the bounding box, grown by the touch tolerance of the renderer that
     * holds the overlay; result gets the nearest point of the box. Returns 1 on a hit, else 0.
     */
    @Implementation
    protected static int nativeHitTest(long object, int x, int y, Object result, boolean ndsPoint) {
        ShadowMark.Obj o = ShadowMark.obj(object);
        ShadowMapRenderer.R r = ShadowMapRenderer.RENDERERS.get(o.owner);
        double wx = ShadowMark.in(x, ndsPoint), wy = ShadowMark.in(y, ndsPoint);
        if (o.hidden || !o.hit(wx, wy, r == null ? 0 : ShadowMapRenderer.TOUCH_PX * r.cam.scale())) return 0;
        double[] b = o.box();
        int rx = ShadowMark.out(Math.max(b[0], Math.min(b[2], wx)), ndsPoint);
        int ry = ShadowMark.out(Math.max(b[1], Math.min(b[3], wy)), ndsPoint);
        if (result instanceof Point) ((Point) result).set(rx, ry);
        if (result instanceof NdsPoint) { ((NdsPoint) result).x = rx; ((NdsPoint) result).y = ry; }
        return 1;
    }

    @Implementation
    protected static void nativeSetSelected(long object, boolean selected) { ShadowMark.obj(object).selected = selected; }

    @Implementation
    protected static Object nativeGetBoundingBox(long object, boolean ndsPoint) {
        return ShadowMark.rect(ShadowMark.obj(object).box(), ndsPoint);
    }
}
