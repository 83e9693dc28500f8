/* Stand-in for the native engine's part of com.ellaza.mapdal.NaviCoreUtil: distances, distance, direction and relative position texts, point codes, day and night, and speak/stopSpeak. */
package engine;

import android.graphics.Point;

import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.DistanceStringInfo;
import com.ellaza.mapdal.NaviCoreUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Points are x = longitude, y = latitude, both in 1/100000 degree. */
@Implements(value = NaviCoreUtil.class, isInAndroidSdk = false)
public class ShadowNaviCoreUtil {
    static final double EARTH_RADIUS = 6371000.0;
    static final String[] DIRECTIONS = {"东", "东北", "北", "西北", "西", "西南", "南", "东南"};
    /** Unit texts by NaviCoreUtil.GisUnit. */
    static final String[] UNITS = {"", "米", "公里", "英里", "英尺"};

    static double rad(int v) {
        return Math.toRadians(v / 100000.0);
    }

    /** Great-circle (haversine) distance in metres. */
    @Implementation
    protected static int nativeDistance(int x1, int y1, int x2, int y2) {
        double dLat = rad(y2) - rad(y1), dLon = rad(x2) - rad(x1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(rad(y1)) * Math.cos(rad(y2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /** East and north offsets of (x2, y2) from (x1, y1), in radians of arc (flat-earth approximation). */
    static double[] offset(int x1, int y1, int x2, int y2) {
        return new double[] {(rad(x2) - rad(x1)) * Math.cos((rad(y1) + rad(y2)) / 2), rad(y2) - rad(y1)};
    }

    /** Flat-earth approximation in metres. */
    @Implementation
    protected static float nativeDistanceF(int x1, int y1, int x2, int y2) {
        double[] o = offset(x1, y1, x2, y2);
        return (float) (EARTH_RADIUS * Math.sqrt(o[0] * o[0] + o[1] * o[1]));
    }

    /** Below 1000 m whole metres, else kilometres with precision decimals; isSpecial is not used here. */
    @Implementation
    protected static DistanceStringInfo nativeDistance2String(int distance, int precision, boolean isSpecial) {
        String text;
        int unit;
        if (distance < 1000) {
            text = Integer.toString(distance);
            unit = NaviCoreUtil.GisUnit.m;
        } else {
            text = String.format(Locale.US, "%." + Math.max(0, precision) + "f", distance / 1000.0);
            unit = NaviCoreUtil.GisUnit.km;
        }
        return ReflectionHelpers.callConstructor(DistanceStringInfo.class,
                ClassParameter.from(String.class, text), ClassParameter.from(int.class, unit));
    }

    /** dir in degrees counter-clockwise from east, as the engine's headings are; eight sectors. */
    @Implementation
    protected static String nativeAngle2DirectionString(int dir) {
        int d = ((dir % 360) + 360) % 360;
        return DIRECTIONS[((d + 22) / 45) % 8];
    }

    /** Where dst lies from src: the direction text of the bearing, then the distance text with its unit. */
    @Implementation
    protected static String nativeFormatRelativePosition(int sx, int sy, int dx, int dy, int precision, boolean isSpecial) {
        double[] o = offset(sx, sy, dx, dy);
        DistanceStringInfo d = nativeDistance2String(nativeDistance(sx, sy, dx, dy), precision, isSpecial);
        return nativeAngle2DirectionString((int) Math.round(Math.toDegrees(Math.atan2(o[1], o[0]))))
                + d.distance + UNITS[d.unit];
    }

    /** Five base-36 digits of the longitude then five of the latitude, each offset to be non-negative. */
    @Implementation
    protected static String nativePoint2KCode(int x, int y) {
        if (Math.abs(x) > 18000000 || Math.abs(y) > 9000000) return "";
        return pad(Integer.toString(x + 18000000, 36)) + pad(Integer.toString(y + 9000000, 36));
    }

    static String pad(String s) {
        return "00000".substring(s.length()) + s;
    }

    /** The point of a code from nativePoint2KCode; anything else gives the invalid point. */
    @Implementation
    protected static Point nativeKCode2Point(String kcode) {
        Point p = new Point();
        NaviCoreUtil.invalidatePoint(p);
        if (kcode == null || kcode.length() != 10) return p;
        try {
            int x = Integer.parseInt(kcode.substring(0, 5), 36) - 18000000;
            int y = Integer.parseInt(kcode.substring(5), 36) - 9000000;
            if (Math.abs(x) <= 18000000 && Math.abs(y) <= 9000000) p.set(x, y);
        } catch (NumberFormatException e) {
            // stays invalid
        }
        return p;
    }

    /**
     * Sunrise and sunset in minutes of the day, on the clock of the place's time zone (its
     * longitude / 15, rounded). Polar day gives {0, 1440}, polar night {720, 720}.
     */
    static double[] sunTimes(int year, int month, int day, int x, int y) {
        int n = new GregorianCalendar(year, month - 1, day).get(Calendar.DAY_OF_YEAR);
        double lon = x / 100000.0;
        double decl = Math.toRadians(-23.44 * Math.cos(Math.toRadians(360.0 / 365 * (n + 10))));
        double b = Math.toRadians(360.0 / 365 * (n - 81));
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double noon = 720 - 4 * lon + 60 * Math.round(lon / 15) - eot;
        double c = -Math.tan(rad(y)) * Math.tan(decl);
        if (c <= -1) return new double[] {0, 1440};
        if (c >= 1) return new double[] {noon, noon};
        double half = 4 * Math.toDegrees(Math.acos(c));
        return new double[] {noon - half, noon + half};
    }

    @Implementation
    protected static boolean nativeIsNight(short hours, short minutes, short seconds, short year, short month, short day, int x, int y) {
        double[] sun = sunTimes(year, month, day, x, y);
        double now = hours * 60 + minutes + seconds / 60.0;
        return now < sun[0] || now >= sun[1];
    }

    @Implementation
    protected static DateTime[] nativeGetSunriseSunsetTimeOfDay(short hours, short minutes, short seconds, short year, short month, short day, int x, int y) {
        double[] sun = sunTimes(year, month, day, x, y);
        DateTime[] out = new DateTime[2];
        for (int i = 0; i < 2; i++) {
            int s = (int) Math.round(Math.min(sun[i] * 60, 86399));
            out[i] = new DateTime((short) (s / 3600), (short) (s / 60 % 60), (short) (s % 60), year, month, day);
        }
        return out;
    }

    /** Queues the text for the speech engine, which asks TTSManager for the main thread. */
    @Implementation
    protected static void nativeSpeak(String src) {
        ShadowTTSManager.speak(src);
    }

    @Implementation
    protected static void nativeStopSpeak() {
        ShadowTTSManager.stop();
    }
}
