/* Stand-in for the native engine's route object behind com.ellaza.navi.RouteBase: a straight line through a plan's points, reference counted, with summary, guidance items, geometry and no traffic data. */
package engine;

import android.graphics.Point;
import android.graphics.Rect;

import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.navi.RouteBase;
import com.ellaza.navi.RouteDescriptionItem;
import com.ellaza.navi.RoutePlan;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = RouteBase.class, isInAndroidSdk = false)
public class ShadowRouteBase {

    /** Metres per 1e-5 degree of latitude (earth radius 6371 km). */
    private static final double METRES_PER_UNIT = 6371000.0 * Math.PI / 180.0 / 1e5;
    /** Fixed speed for the estimated time, in metres per second (36 km/h). */
    static final int SPEED = 10;

    /** One route: its own copy of the plan, the points and the distance from the start to each point. */
    static final class Route {
        long plan;
        PoiFavorite[] points;
        int[] along;
        int refs;
        boolean tmcColors;
        int tmcStyle = RouteBase.TmcStyle.normal;
    }

    private static final Map<Long, Route> routes = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    /**
     * The host's part of the route planner: a straight-line route through the plan's points.
     * Returns 0 when the plan has fewer than two points. The route starts with no reference; the
     * RouteBase wrapping it takes one, and the last release drops the route and its plan copy.
     */
    public static long planRoute(RoutePlan plan) {
        ShadowRoutePlan.Plan source = ShadowRoutePlan.plan(plan.getRoutePlan());
        if (source == null || source.points.size() < 2)
            return 0;
        Route route = new Route();
        route.plan = ShadowRoutePlan.create();
        ShadowRoutePlan.nativeCopy(route.plan, plan.getRoutePlan());
        List<PoiFavorite> list = ShadowRoutePlan.plan(route.plan).points;
        route.points = list.toArray(new PoiFavorite[0]);
        route.along = new int[route.points.length];
        double sum = 0;
        for (int i = 1; i < route.points.length; i++) {
            sum += metres(route.points[i - 1].pos, route.points[i].pos);
            route.along[i] = (int) Math.round(sum);
        }
        long handle = nextHandle.getAndIncrement();
        routes.put(handle, route);
        return handle;
    }

    private static double metres(Point a, Point b) {
        double cos = Math.cos(Math.toRadians((a.y + b.y) / 2.0 / 1e5));
        return Math.hypot((b.x - a.x) * cos, b.y - a.y) * METRES_PER_UNIT;
    }

    /** Metres from p to the segment a-b, on a flat projection around p. */
    private static double metresToSegment(Point p, Point a, Point b) {
        double cos = Math.cos(Math.toRadians(p.y / 1e5));
        double ax = (a.x - p.x) * cos, ay = a.y - p.y, bx = (b.x - p.x) * cos, by = b.y - p.y;
        double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
        return Math.hypot(ax + t * dx, ay + t * dy) * METRES_PER_UNIT;
    }

    /** Index of the segment (or guidance item) that lies ahead at a distance from the start. */
    private static int indexAt(Route route, int distance) {
        int last = route.points.length - 2;
        for (int i = 0; i < last; i++)
            if (route.along[i + 1] > distance)
                return i;
        return last;
    }

    private static int length(Route route) {
        return route.along[route.along.length - 1];
    }

    @Implementation
    protected static void nativeAddRef(long routebase) {
        Route route = routes.get(routebase);
        if (route != null)
            synchronized (route) {
                route.refs++;
            }
    }

    @Implementation
    protected static void nativeRelease(long routebase) {
        Route route = routes.get(routebase);
        if (route == null)
            return;
        synchronized (route) {
            if (--route.refs > 0)
                return;
        }
        routes.remove(routebase);
        ShadowRoutePlan.drop(route.plan);
    }

    @Implementation
    protected static int nativeGetLength(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? 0 : length(route);
    }

    @Implementation
    protected static int nativeGetEstimatedTime(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? 0 : Math.round(length(route) / (float) SPEED);
    }

    /** The route's own plan, wrapped without ownership: the route drops it on its last release. */
    @Implementation
    protected static RoutePlan nativeGetPlan(long routebase) {
        Route route = routes.get(routebase);
        if (route == null)
            return null;
        return ReflectionHelpers.callConstructor(RoutePlan.class, ClassParameter.from(long.class, route.plan));
    }

    @Implementation
    protected static int nativeGetType(long routebase) {
        return RouteBase.Type.offline;
    }

    /** Bearing of the first segment in degrees, clockwise from north. */
    @Implementation
    protected static int nativeGetStartDirection(long routebase) {
        Route route = routes.get(routebase);
        if (route == null)
            return 0;
        Point a = route.points[0].pos, b = route.points[1].pos;
        double cos = Math.cos(Math.toRadians((a.y + b.y) / 2.0 / 1e5));
        double deg = Math.toDegrees(Math.atan2((b.x - a.x) * cos, b.y - a.y));
        return (int) Math.round(deg + 360) % 360;
    }

    /** Bounding box of the points, north up: top is the largest latitude. */
    @Implementation
    protected static Rect nativeGetBoundingBox(long routebase) {
        Route route = routes.get(routebase);
        if (route == null)
            return null;
        Point p0 = route.points[0].pos;
        Rect box = new Rect(p0.x, p0.y, p0.x, p0.y);
        for (PoiFavorite f : route.points) {
            box.left = Math.min(box.left, f.pos.x);
            box.right = Math.max(box.right, f.pos.x);
            box.top = Math.max(box.top, f.pos.y);
            box.bottom = Math.min(box.bottom, f.pos.y);
        }
        return box;
    }

    @Implementation
    protected static Point nativeGetFirstShapePoint(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? null : new Point(route.points[0].pos);
    }

    @Implementation
    protected static Point nativeGetLastShapePoint(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? null : new Point(route.points[route.points.length - 1].pos);
    }

    @Implementation
    protected static int nativeGetCurrentIndexInDescriptions(long routebase, int distance) {
        Route route = routes.get(routebase);
        return route == null ? 0 : indexAt(route, distance);
    }

    /** One item per point after the start. */
    @Implementation
    protected static int nativeGetDescriptionNumber(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? 0 : route.points.length - 1;
    }

    /**
     * Item index is point index + 1: a way point icon (WayPoints1..4) or Arrival at the end. Its
     * distance is measured from distance (metres from the start), or, with NO_USE_CURRENT_DISTANCE,
     * is the length of the segment that leads to it.
     */
    @Implementation
    protected static RouteDescriptionItem nativeGetDescriptionItem(long routebase, int index, int distance) {
        Route route = routes.get(routebase);
        if (route == null || index < 0 || index >= route.points.length - 1)
            return null;
        int point = index + 1;
        int icon;
        if (point == route.points.length - 1)
            icon = RouteDescriptionItem.TurnIconID.Arrival;
        else if (point <= 3)
            icon = RouteDescriptionItem.TurnIconID.WayPoints1 + point - 1;
        else
            icon = RouteDescriptionItem.TurnIconID.WayPoints4;
        int to = distance == RouteBase.NO_USE_CURRENT_DISTANCE
                ? route.along[point] - route.along[index]
                : Math.max(0, route.along[point] - distance);
        PoiFavorite f = route.points[point];
        return ReflectionHelpers.callConstructor(RouteDescriptionItem.class,
                ClassParameter.from(String.class, f.name), ClassParameter.from(String.class, f.address),
                ClassParameter.from(int.class, to), ClassParameter.from(int.class, icon),
                ClassParameter.from(int.class, f.pos.x), ClassParameter.from(int.class, f.pos.y),
                ClassParameter.from(boolean.class, false));
    }

    /** No traffic data: the snapshot time is all zero. */
    @Implementation
    protected static DateTime nativeGetTmcTime(long routebase) {
        return new DateTime((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
    }

    @Implementation
    protected static int nativeGetSegmentNumber(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? 0 : route.points.length - 1;
    }

    @Implementation
    protected static Point[] nativeGetSegmentFinePoints(long routebase, int index) {
        Route route = routes.get(routebase);
        if (route == null || index < 0 || index >= route.points.length - 1)
            return new Point[0];
        return new Point[] { new Point(route.points[index].pos), new Point(route.points[index + 1].pos) };
    }

    /** A straight line carries no road names, so the description is empty. */
    @Implementation
    protected static String nativeGetDescription(long routebase) {
        return "";
    }

    @Implementation
    protected static void nativeEnableTmcColors(long routebase, boolean enable) {
        Route route = routes.get(routebase);
        if (route != null)
            route.tmcColors = enable;
    }

    @Implementation
    protected static boolean nativeIsTmcColorsEnabled(long routebase) {
        Route route = routes.get(routebase);
        return route != null && route.tmcColors;
    }

    @Implementation
    protected static void nativeSetTmcStyle(long routebase, int style) {
        Route route = routes.get(routebase);
        if (route != null)
            route.tmcStyle = style;
    }

    @Implementation
    protected static int nativeGetTmcStyle(long routebase) {
        Route route = routes.get(routebase);
        return route == null ? RouteBase.TmcStyle.normal : route.tmcStyle;
    }

    @Implementation
    protected static int nativeGetSegmentIndexByDistance(long routebase, int distance) {
        Route route = routes.get(routebase);
        return route == null ? 0 : indexAt(route, distance);
    }

    @Implementation
    protected static boolean nativeIsTmcSupported(long routebase) {
        return false;
    }

    /** True when (x, y) lies within threshold metres of a segment. */
    @Implementation
    protected static boolean nativeTestPoint(long routebase, int x, int y, int threshold) {
        Route route = routes.get(routebase);
        if (route == null)
            return false;
        Point p = new Point(x, y);
        for (int i = 0; i + 1 < route.points.length; i++)
            if (metresToSegment(p, route.points[i].pos, route.points[i + 1].pos) <= threshold)
                return true;
        return false;
    }

    @Implementation
    protected static byte[] nativeGetTmcStates(long routebase) {
        return new byte[0];
    }

    @Implementation
    protected static byte[] nativeToJson(long routebase) {
        Route route = routes.get(routebase);
        if (route == null)
            return null;
        try {
            JSONObject json = new JSONObject();
            json.put("type", RouteBase.Type.offline);
            json.put("length", length(route));
            json.put("estimatedTime", nativeGetEstimatedTime(routebase));
            JSONArray points = new JSONArray();
            for (int i = 0; i < route.points.length; i++) {
                PoiFavorite f = route.points[i];
                points.put(new JSONObject().put("x", f.pos.x).put("y", f.pos.y)
                        .put("name", f.name == null ? JSONObject.NULL : f.name).put("distance", route.along[i]));
            }
            json.put("points", points);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }
}
