/* Stand-in for the native engine's route plan record behind com.ellaza.navi.RoutePlan: destinations and options per handle, verify, save/load to a file, start point from the last GPS fix. */
package engine;

import android.graphics.Point;

import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.navi.RoutePlan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RoutePlan.class, isInAndroidSdk = false)
public class ShadowRoutePlan {

    /** One plan record: the destination list (start, way points, end) and the options. */
    static final class Plan {
        final List<PoiFavorite> points = new ArrayList<>();
        short orientation;
        int rule;
        int avoidRoadType;
        boolean useTmc;
    }

    private static final Map<Long, Plan> plans = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** The record behind a handle, or null once it is dropped (also used by ShadowRouteBase). */
    static Plan plan(long p) {
        return plans.get(p);
    }

    static long create() {
        long handle = nextHandle.getAndIncrement();
        plans.put(handle, new Plan());
        return handle;
    }

    static void drop(long p) {
        plans.remove(p);
    }

    private static PoiFavorite poi(int type, int longitude, int latitude, int displayLongitude, int displayLatitude,
            String name, String address, String phoneNumber, String regionName, String typeName) {
        PoiFavorite f = new PoiFavorite();
        f.type = type;
        f.pos = new Point(longitude, latitude);
        f.displayPos = new Point(displayLongitude, displayLatitude);
        f.name = name;
        f.address = address;
        f.phoneNumber = phoneNumber;
        f.regionName = regionName;
        f.typeName = typeName;
        return f;
    }

    private static PoiFavorite copyOf(PoiFavorite f) {
        return poi(f.type, f.pos.x, f.pos.y, f.displayPos.x, f.displayPos.y,
                f.name, f.address, f.phoneNumber, f.regionName, f.typeName);
    }

    private static boolean inRange(Plan plan, int index) {
        return plan != null && index >= 0 && index < plan.points.size();
    }

    @Implementation
    protected static long nativeCreate() {
        return create();
    }

    @Implementation
    protected static void nativeCleanup(long p) {
        drop(p);
    }

    @Implementation
    protected static void nativeCopy(long p, long objPlan) {
        Plan to = plan(p);
        Plan from = plan(objPlan);
        if (to == null || from == null || to == from)
            return;
        to.points.clear();
        for (PoiFavorite f : from.points)
            to.points.add(copyOf(f));
        to.orientation = from.orientation;
        to.rule = from.rule;
        to.avoidRoadType = from.avoidRoadType;
        to.useTmc = from.useTmc;
    }

    @Implementation
    protected static void nativeSetOrigionOrientation(long p, short direction) {
        Plan plan = plan(p);
        if (plan != null)
            plan.orientation = direction;
    }

    @Implementation
    protected static short nativeGetOrigionOrientation(long p) {
        Plan plan = plan(p);
        return plan == null ? 0 : plan.orientation;
    }

    @Implementation
    protected static void nativeSetRule(long p, int rule) {
        Plan plan = plan(p);
        if (plan != null)
            plan.rule = rule;
    }

    @Implementation
    protected static int nativeGetRule(long p) {
        Plan plan = plan(p);
        return plan == null ? 0 : plan.rule;
    }

    @Implementation
    protected static void nativeSetAvoidRoadType(long p, int avoidRoadType) {
        Plan plan = plan(p);
        if (plan != null)
            plan.avoidRoadType = avoidRoadType;
    }

    @Implementation
    protected static int nativeGetAvoidRoadType(long p) {
        Plan plan = plan(p);
        return plan == null ? 0 : plan.avoidRoadType;
    }

    @Implementation
    protected static void nativeSetUseTmc(long p, boolean use) {
        Plan plan = plan(p);
        if (plan != null)
            plan.useTmc = use;
    }

    @Implementation
    protected static boolean nativeGetUseTmc(long p) {
        Plan plan = plan(p);
        return plan != null && plan.useTmc;
    }

    @Implementation
    protected static int nativeGetDestinationNum(long p) {
        Plan plan = plan(p);
        return plan == null ? 0 : plan.points.size();
    }

    @Implementation
    protected static PoiFavorite nativeGetDestination(long p, int index) {
        Plan plan = plan(p);
        return inRange(plan, index) ? copyOf(plan.points.get(index)) : null;
    }

    @Implementation
    protected static void nativeSetDestination(long p, int index, int type, int longitude, int latitude,
            int displayLongitude, int displayLatitude, String name, String address, String phoneNumber,
            String regionName, String typeName) {
        Plan plan = plan(p);
        if (inRange(plan, index))
            plan.points.set(index, poi(type, longitude, latitude, displayLongitude, displayLatitude,
                    name, address, phoneNumber, regionName, typeName));
    }

    @Implementation
    protected static void nativeInsertDestination(long p, int index, int type, int longitude, int latitude,
            int displayLongitude, int displayLatitude, String name, String address, String phoneNumber,
            String regionName, String typeName) {
        Plan plan = plan(p);
        if (plan != null && index >= 0 && index <= plan.points.size())
            plan.points.add(index, poi(type, longitude, latitude, displayLongitude, displayLatitude,
                    name, address, phoneNumber, regionName, typeName));
    }

    @Implementation
    protected static void nativeRemoveDestination(long p, int index) {
        Plan plan = plan(p);
        if (inRange(plan, index))
            plan.points.remove(index);
    }

    @Implementation
    protected static void nativeClearDestination(long p) {
        Plan plan = plan(p);
        if (plan != null)
            plan.points.clear();
    }

    @Implementation
    protected static void nativeSwapDestinations(long p, int index1, int index2) {
        Plan plan = plan(p);
        if (inRange(plan, index1) && inRange(plan, index2))
            Collections.swap(plan.points, index1, index2);
    }

    /**
     * Checks the destination at index against its neighbours; an index outside the list checks
     * every destination in turn and answers the first error.
     */
    @Implementation
    protected static int nativeVerify(long p, int index) {
        Plan plan = plan(p);
        if (plan == null || plan.points.size() < 2)
            return RoutePlan.ErrorCode.incomplete;
        if (inRange(plan, index))
            return verifyPoint(plan.points, index);
        for (int i = 0; i < plan.points.size(); i++) {
            int err = verifyPoint(plan.points, i);
            if (err != RoutePlan.ErrorCode.none)
                return err;
        }
        return RoutePlan.ErrorCode.none;
    }

    private static int verifyPoint(List<PoiFavorite> points, int index) {
        int last = points.size() - 1;
        Point here = points.get(index).pos;
        if (index > 0 && here.equals(points.get(index - 1).pos)) {
            if (index == last)
                return index - 1 == 0 ? RoutePlan.ErrorCode.endStartTooNear : RoutePlan.ErrorCode.endViaTooNear;
            return index - 1 == 0 ? RoutePlan.ErrorCode.viaStartTooNear : RoutePlan.ErrorCode.viaViaTooNear;
        }
        if (index < last && here.equals(points.get(index + 1).pos)) {
            if (index == 0)
                return index + 1 == last ? RoutePlan.ErrorCode.startEndTooNear : RoutePlan.ErrorCode.startViaTooNear;
            return index + 1 == last ? RoutePlan.ErrorCode.viaEndTooNear : RoutePlan.ErrorCode.viaViaTooNear;
        }
        return RoutePlan.ErrorCode.none;
    }

    @Implementation
    protected static String nativeErrCodeToString(int errCode) {
        switch (errCode) {
            case RoutePlan.ErrorCode.none: return "No error";
            case RoutePlan.ErrorCode.incomplete: return "Route plan needs a start point and an end point";
            case RoutePlan.ErrorCode.noRoadAroundStartPoint: return "No road around the start point";
            case RoutePlan.ErrorCode.noRoadAroundEndPoint: return "No road around the end point";
            case RoutePlan.ErrorCode.noRoadAroundViaPoint: return "No road around a way point";
            case RoutePlan.ErrorCode.startEndTooNear: return "Start point is too near the end point";
            case RoutePlan.ErrorCode.startViaTooNear: return "Start point is too near a way point";
            case RoutePlan.ErrorCode.endStartTooNear: return "End point is too near the start point";
            case RoutePlan.ErrorCode.endViaTooNear: return "End point is too near a way point";
            case RoutePlan.ErrorCode.viaStartTooNear: return "Way point is too near the start point";
            case RoutePlan.ErrorCode.viaEndTooNear: return "Way point is too near the end point";
            case RoutePlan.ErrorCode.viaViaTooNear: return "Way point is too near another way point";
            default: return "Unknown error " + errCode;
        }
    }

    /** Puts the last fix that reached the engine (GPSManager) into the start point; no fix, no change. */
    @Implementation
    protected static void nativeUpdateStartPointByGps(long p) {
        Plan plan = plan(p);
        Point fix = ShadowGPSManager.lastPosition;
        if (plan == null || fix == null)
            return;
        PoiFavorite start = poi(0, fix.x, fix.y, fix.x, fix.y, null, null, null, null, null);
        if (plan.points.isEmpty())
            plan.points.add(start);
        else
            plan.points.set(0, start);
    }

    @Implementation
    protected static boolean nativeSave(long p, String fileName) {
        Plan plan = plan(p);
        if (plan == null || fileName == null)
            return false;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName))) {
            out.writeShort(plan.orientation);
            out.writeInt(plan.rule);
            out.writeInt(plan.avoidRoadType);
            out.writeBoolean(plan.useTmc);
            out.writeInt(plan.points.size());
            for (PoiFavorite f : plan.points) {
                out.writeInt(f.type);
                out.writeInt(f.pos.x);
                out.writeInt(f.pos.y);
                out.writeInt(f.displayPos.x);
                out.writeInt(f.displayPos.y);
                for (String s : new String[] { f.name, f.address, f.phoneNumber, f.regionName, f.typeName }) {
                    out.writeBoolean(s != null);
                    out.writeUTF(s == null ? "" : s);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads a file written by nativeSave; the plan is replaced only when the whole file reads. */
    @Implementation
    protected static boolean nativeLoad(long p, String fileName) {
        Plan plan = plan(p);
        if (plan == null || fileName == null)
            return false;
        Plan read = new Plan();
        try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
            read.orientation = in.readShort();
            read.rule = in.readInt();
            read.avoidRoadType = in.readInt();
            read.useTmc = in.readBoolean();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int type = in.readInt(), x = in.readInt(), y = in.readInt(), dx = in.readInt(), dy = in.readInt();
                String[] s = new String[5];
                for (int k = 0; k < s.length; k++) {
                    boolean present = in.readBoolean();
                    String text = in.readUTF();
                    s[k] = present ? text : null;
                }
                read.points.add(poi(type, x, y, dx, dy, s[0], s[1], s[2], s[3], s[4]));
            }
        } catch (IOException e) {
            return false;
        }
        plan.points.clear();
        plan.points.addAll(read.points);
        plan.orientation = read.orientation;
        plan.rule = read.rule;
        plan.avoidRoadType = read.avoidRoadType;
        plan.useTmc = read.useTmc;
        return true;
    }
}
