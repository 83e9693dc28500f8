/* Stand-in for the native engine's part of com.ellaza.map.PolygonOverlay: vertices, style and border on the object record. */
package engine;

import com.ellaza.map.PolygonOverlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PolygonOverlay.class, isInAndroidSdk = false)
public class ShadowPolygonOverlay {

    @Implementation
    protected static long nativeCreate(int[] x, int[] y, boolean ndsPoint) {
        ShadowMark.Obj o = new ShadowMark.Obj();
        o.style = PolygonOverlay.Style.both;
        for (int i = 0; i < x.length; i++) {
            o.points.add(new double[] {ShadowMark.in(x[i], ndsPoint), ShadowMark.in(y[i], ndsPoint)});
        }
        return ShadowMark.create(o);
    }

    @Implementation
    protected static void nativeSetStyle(long object, int style) { ShadowMark.obj(object).style = style; }

    @Implementation
    protected static int nativeGetStyle(long object) { return ShadowMark.obj(object).style; }

    @Implementation
    protected static void nativeSetBorderColor(long object, int color) { ShadowMark.obj(object).borderColor = color; }

    @Implementation
    protected static int nativeGetBorderColor(long object) { return ShadowMark.obj(object).borderColor; }

    @Implementation
    protected static void nativeSetBorderWidth(long object, float width) { ShadowMark.obj(object).borderWidth = width; }

    @Implementation
    protected static float nativeGetBorderWidth(long object) { return ShadowMark.obj(object).borderWidth; }

    @Implementation
    protected static void nativeSetBorderStyle(long object, int style) { ShadowMark.obj(object).borderStyle = style; }

    @Implementation
    protected static int nativeGetBorderStyle(long object) { return ShadowMark.obj(object).borderStyle; }
}
