/* Stand-in for the native engine's map objects: one record per Mark/Overlay/Annotation handle, and com.ellaza.map.Mark's natives. */
package engine;

import android.graphics.Point;
import android.graphics.Rect;

import com.ellaza.map.CalloutStyle;
import com.ellaza.map.Mark;
import com.ellaza.map.Vector2DF;
import com.ellaza.mapdal.NdsPoint;
import com.ellaza.mapdal.NdsRect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Robolectric shadow that keeps each map object as an Obj record in a shared concurrent map, under
 * a handle from a counter that starts at 1; Mark's native getters and setters read and write that
 * record. Positions are stored in world units and converted with rounding whenever the NDS flag is
 * set. The callout style is kept as an array of eight ints plus the anchor pair. A handle that is
 * not in the map gives a fresh record that is never stored, so writes to it are dropped and reads
 * give defaults.
 */
@Implements(value = Mark.class, isInAndroidSdk = false)
public class ShadowMark {

    /** World units to NDS units: world units are 1/100000 degree, NDS units 360/2^32 degree. */
    static final double NDS = 4294967296.0 / 36000000.0;
    static final AtomicLong NEXT = new AtomicLong(1);
    static final Map<Long, Obj> OBJECTS = new ConcurrentHashMap<>();

    /** One map object; points are kept in world units. */
    static class Obj {
        String title, subtitle, url, animUrl;
        Object image;
        double x, y;
        boolean clickable = true, hidden, selected, calloutShown, flip, keepSize, closed;
        int tag, color, layer, icon, size, heading, style, borderColor, borderStyle, frames;
        int[] callout = new int[8];
        float anchorX, anchorY, scale = 1, angle, borderWidth;
        float[] lineArgs;
        final List<double[]> points = new ArrayList<>();
        long owner;

        /** Bounding box of the vertices or points, else of the position. */
        double[] box() {
            if (points.isEmpty()) return new double[] {x, y, x, y};
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] p : points) {
                b[0] = Math.min(b[0], p[0]); b[1] = Math.min(b[1], p[1]);
                b[2] = Math.max(b[2], p[0]); b[3] = Math.max(b[3], p[1]);
            }
            return b;
        }

        /** Whether world point (wx, wy) lies in the bounding box grown by tol. */
        boolean hit(double wx, double wy, double tol) {
            double[] b = box();
            return wx >= b[0] - tol && wx <= b[2] + tol && wy >= b[1] - tol && wy <= b[3] + tol;
        }
    }

    static long create(Obj o) {
        long h = NEXT.getAndIncrement();
        OBJECTS.put(h, o);
        return h;
    }

    static Obj obj(long h) {
        Obj o = OBJECTS.get(h);
        return o != null ? o : new Obj();
    }

    static double in(int v, boolean nds) {
        return nds ? v / NDS : v;
    }

    static int out(double v, boolean nds) {
        return (int) Math.round(nds ? v * NDS : v);
    }

    static Object point(double x, double y, boolean nds) {
        return nds ? new NdsPoint(out(x, true), out(y, true)) : new Point(out(x, false), out(y, false));
    }

    static Object rect(double[] b, boolean nds) {
        return nds ? new NdsRect(out(b[0], true), out(b[1], true), out(b[2], true), out(b[3], true))
                : new Rect(out(b[0], false), out(b[1], false), out(b[2], false), out(b[3], false));
    }

    @Implementation
    protected static void nativeSetTitle(long object, String title) { obj(object).title = title; }

    @Implementation
    protected static String nativeGetTitle(long object) { return obj(object).title; }

    @Implementation
    protected static void nativeSetSubtitle(long object, String subtitle) { obj(object).subtitle = subtitle; }

    @Implementation
    protected static String nativeGetSubtitle(long object) { return obj(object).subtitle; }

    @Implementation
    protected static void nativeSetPosition(long object, int x, int y, boolean ndsPoint) {
        Obj o = obj(object);
        o.x = in(x, ndsPoint);
        o.y = in(y, ndsPoint);
    }

    @Implementation
    protected static Object nativeGetPosition(long object, boolean ndsPoint) {
        Obj o = obj(object);
        return point(o.x, o.y, ndsPoint);
    }

    @Implementation
    protected static void nativeSetClickable(long object, boolean clickable) { obj(object).clickable = clickable; }

    @Implementation
    protected static boolean nativeIsClickable(long object) { return obj(object).clickable; }

    @Implementation
    protected static void nativeSetHidden(long object, boolean hidden) { obj(object).hidden = hidden; }

    @Implementation
    protected static boolean nativeIsHidden(long object) { return obj(object).hidden; }

    @Implementation
    protected static void nativeSetTag(long object, int tag) { obj(object).tag = tag; }

    @Implementation
    protected static int nativeGetTag(long object) { return obj(object).tag; }

    @Implementation
    protected static boolean nativeIsSelected(long object) { return obj(object).selected; }

    @Implementation
    protected static void nativeShowCallout(long object, boolean show) { obj(object).calloutShown = show; }

    @Implementation
    protected static void nativeSetCalloutStyle(long object, int titleSize, int subtitleSize, int titleColor,
            int subtitleColor, int titleColorHighlighted, int subtitleColorHighlighted, int leftIcon,
            int rightIcon, float anchorX, float anchorY) {
        Obj o = obj(object);
        o.callout = new int[] {titleSize, subtitleSize, titleColor, subtitleColor, titleColorHighlighted,
                subtitleColorHighlighted, leftIcon, rightIcon};
        o.anchorX = anchorX;
        o.anchorY = anchorY;
    }

    @Implementation
    protected static CalloutStyle nativeGetCalloutStyle(long object) {
        Obj o = obj(object);
        CalloutStyle s = new CalloutStyle();
        s.titleSize = o.callout[0];
        s.subtitleSize = o.callout[1];
        s.titleColor = o.callout[2];
        s.subtitleColor = o.callout[3];
        s.titleColorHighlighted = o.callout[4];
        s.subtitleColorHighlighted = o.callout[5];
        s.leftIcon = o.callout[6];
        s.rightIcon = o.callout[7];
        s.anchor = new Vector2DF(o.anchorX, o.anchorY);
        return s;
    }
}
