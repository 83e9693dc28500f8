/* Stand-in for the native engine's part of com.ellaza.map.PointsOverlay: its point list on the object record. */
package engine;

import com.ellaza.map.PointsOverlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PointsOverlay.class, isInAndroidSdk = false)
public class ShadowPointsOverlay {

    @Implementation
    protected static long nativeCreate(int size, boolean closed, int halo_size, int first_point_index,
            float standLineWidth, float dynamicLineWidth) {
        ShadowMark.Obj o = new ShadowMark.Obj();
        o.size = size;
        o.closed = closed;
        o.lineArgs = new float[] {halo_size, first_point_index, standLineWidth, dynamicLineWidth};
        return ShadowMark.create(o);
    }

    @Implementation
    protected static void nativeAddPoint(long object, int x, int y, int style, String resId) {
        ShadowMark.obj(object).points.add(new double[] {x, y, style});
    }

    @Implementation
    protected static void nativeClearPoints(long object) { ShadowMark.obj(object).points.clear(); }
}
