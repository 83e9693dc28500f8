package com.ellaza.mapdal;

import android.graphics.Point;
import android.text.TextUtils;

/**
 * Various utility functions <b>supported</b> by NaviCore-SDK.
 */
public final class NaviCoreUtil {
	private static final String TAG = "[NaviCoreUtil]";
	
	/**
	 * Equals Short.MAX_VALUE, so it fits the short used by car2Map, which passes it through
	 * unchanged rather than rotating it.
	 */
	public static final int JUST_ANY_ANGLE = 32767;
	
	private static final String PACKET_ROOT = ":map3d";

	public final class BaseDataState {
		public static final int none = 0;
		public static final int inApk = 1;
		public static final int inCard = 2;
	}
	public final class DistanceUnit {
		/** Invalid. */
		public static final int none = 0;
		/** 公里 */
		public static final int normal = 1;
		/** 国标 */
		public static final int cvh = 2;
		/** 英制 */
		public static final int english = 3;
	}
	public final class GisUnit {
		public static final int none = 0;
		
		/** 米 */
		public static final int m = 1;
		/** 公里 */
		public static final int km = 2;
		/** 英里 */
		public static final int mi = 3;
		/** 英尺 */
		public static final int ft = 4;
	}

	/**
	 * Scale from plain lengths to NDS lengths. For example, len2NdsLen(10) gives about 1193.0465.
	 */
	private static double NDS_COORD_TIMES = 119.30464711111111;
	/**
	 * The reciprocal is computed once so ndsLen2Len can multiply instead of divide. Because both
	 * directions round to float, a round trip may not return the exact input.
	 */
	private static double NDS_COORD_TIMES_INVERT = 1 / NDS_COORD_TIMES;

	private static native int nativeDistance(int x1, int y1, int x2, int y2);
	private static native float nativeDistanceF(int x1, int y1, int x2, int y2);
	
	private static native int nativeGetBaseDataState();
	private static native Point nativeEncryptPoint(int x, int y);
	private static native String nativePoint2KCode(int x, int y);
	private static native Point nativeKCode2Point(String kcode);
	
	private static native boolean nativeIsNight(
			short hours, short minutes, short seconds,
			short year, short month, short day,
			int x, int y);
	private static native DateTime[] nativeGetSunriseSunsetTimeOfDay(
			short hours, short minutes, short seconds,
			short year, short month, short day,
			int x, int y);
	
	/**
	 * @param distance 米为单位
	 * @param precision
	 * @param isSpecial
	 * @return
	 */
	public static DistanceStringInfo distance2String(int distance, int precision, boolean isSpecial) {
		return nativeDistance2String(distance, precision, isSpecial);
	}
	
	private static native DistanceStringInfo nativeDistance2String(int distance, int precision, boolean isSpecial);

	
	/**
	 * Calculate the distance between two points in meters.<br/><br/>
	 * @param src
	 * @param dst
	 * @return 2点距离
	 * @throws NullPointerException if "src" or "dst" is null.
	 */
	public static int distance(Point src, Point dst) {
		return nativeDistance(src.x, src.y, dst.x, dst.y);
	}
	
	/**
	 * Return the distance between the two points in METER(s) but inaccurate.<br/><br/>
	 * @param src
	 * @param dst
	 * @return The distance between the two points but inaccurate.
	 * @throws NullPointerException if "src" or "dst" is null.
	 */
	public static float distanceF(Point src, Point dst){
		return nativeDistanceF(src.x, src.y, dst.x, dst.y);
	}
	
	
	/**
	 * invalidPoint.x = Integer.MAX_VALUE && invalidPoint.y = Integer.MAX_VALUE.
	 * 
	 * @param invalidPoint
	 */
	public static void invalidatePoint(Point invalidPoint) {
		// Both coordinates are set, because isInvalidPoint only matches when x and y are both
		// Integer.MAX_VALUE.
		invalidPoint.x = Integer.MAX_VALUE;
		invalidPoint.y = Integer.MAX_VALUE;
	}

	/**
	 * Test whether the point was marked invalid by {@link #invalidatePoint(Point)}.
	 * @param invalidPoint
	 * @return <b>templete:</b><br/>
	 * <br/>Point invalidPoint = new Point();
	 * <br/>NaviCoreUtil.invalidatePoint(invalidPoint);
	 * <br/>if (NaviCoreUtil.isInvalidPoint(invalidPoint)) {
	 * <br/>	// invalid
	 * <br/>} else {
	 * <br/>	// valid
	 * <br/>}
	 */
	public static boolean isInvalidPoint(Point invalidPoint) {
		// A point with only one coordinate at Integer.MAX_VALUE still counts as valid.
		return invalidPoint.x == Integer.MAX_VALUE && invalidPoint.y == Integer.MAX_VALUE;
	}
	
	/**
	 * 获取当前的基础数据所在位置
	 * @return
	 * @see {@link BaseDataState}
	 */
	public static int getBaseDataState() {
		return nativeGetBaseDataState();
	}
	
	public static Point encryptPoint(Point point) {
		return nativeEncryptPoint(point.x, point.y);
	}


	public static String point2KCode(Point p) {
		String kcode = nativePoint2KCode(p.x, p.y);
		// Both a null and an empty native result are reported to the caller as null.
		if (TextUtils.isEmpty(kcode)) {
			Logger.w(TAG, "Failed to convert Point to KCode: " + p.toString());
			return null;
		}
		return kcode;
	}

	public static Point kcode2Point(String kcode) {
		Point p = nativeKCode2Point(kcode);
		// Native failure is signalled by the invalidated point, not by null. A null here would
		// throw in isInvalidPoint.
		if(isInvalidPoint(p)) {
			Logger.w(TAG, "Failed to convert KCode to Point: " + kcode);
			return null;
		}
		return p;
	}
	
	public static boolean isNight(DateTime time, Point position) {
		// Missing input yields false, which callers cannot tell apart from daytime.
		if(time == null || position == null) {
			Logger.e(TAG, "DateTime is null OR Position is null!");
			return false;
		}
		
		Logger.d(TAG, "DateTime: " + time.toString());
		Logger.d(TAG, "Position: " + position);

		return nativeIsNight(
				time.hours, time.minutes, time.seconds,
				time.year, time.month, time.day,
				position.x, position.y);
	}
	
	/**
	 * 返回：
	 * DateTime[0]为sunrise，DateTime[1]为sunset
	 */
	public static DateTime[] getSunriseSunsetTimeOfDay(DateTime dateTime, Point position) {
		if (dateTime == null || position == null) {
			Logger.e(TAG, "DateTime is null OR Position is null!");
			return null;
		}

		Logger.d(TAG, "DateTime: " + dateTime.toString());
		Logger.d(TAG, "Position: " + position);

		return nativeGetSunriseSunsetTimeOfDay(
				dateTime.hours, dateTime.minutes, dateTime.seconds,
				dateTime.year, dateTime.month, dateTime.day,
				position.x, position.y);
	}
	
	/**
	 * convert car direction to map display direction.
	 * 
	 * @param carDir
	 */
	public static short car2Map(short carDir) {
		// Checked first so the sentinel is not rotated like a real heading.
		if (carDir == JUST_ANY_ANGLE)
			return JUST_ANY_ANGLE;
		// Rotates by -90 degrees with wrap-around. For example, 0 becomes 270, 89 becomes 359, 90
		// becomes 0 and 180 becomes 90. Inputs in 0..359 stay in 0..359.
		if (carDir < 90)
			return (short)(carDir + 270);
		else
			return (short)(carDir - 90);
	}

	/**
	 * build a packet relative path
	 * @param path a absolute or relative path.
	 * @return
	 * <p>The packet root alone if the path is null or starts with ".". <br/>
	 */
	public static String buildPathInPacket(String path) {
		// Any leading dot, including "..", gives the bare packet root.
		if (path == null || path.startsWith(".") || path.startsWith("..")) {
			Logger.e(TAG, "[buildPathInPacket] -> Illegal path: " + path);
			return PACKET_ROOT;
		}

		StringBuilder strBuf = new StringBuilder();
		strBuf.append(PACKET_ROOT);
		// Keeps exactly one separator after the root. Both "a/b" and "/a/b" become ":map3d/a/b".
		if(!path.startsWith("/")) {
			strBuf.append("/");
		}
		strBuf.append(path);
		return strBuf.toString();
	}
	
	/**
	 * @param src STRING
	 */
	public static void speak(String src) {
		// Without NativeEnv the text is only logged as an error and is not spoken.
		if(!NativeEnv.isInited()) {
			Logger.e(TAG, "[speak] -> Please initialze NativeEnv!");
			return;
		}
		
		Logger.d(TAG, "[speak] -> " + src);
		nativeSpeak(src);
	}
	public static void stopSpeak() {
		if(!NativeEnv.isInited()) {
			Logger.e(TAG, "[stopSpeak] -> Please initialze NativeEnv!");
			return;
		}
		
		nativeStopSpeak();
	}
	
	private static native void nativeSpeak(String src);
	private static native void nativeStopSpeak();
	
	/**
	 * @param dir degree
	 * @return
	 */
	public static String angle2DirectionString(int dir) {
		return nativeAngle2DirectionString(dir);
	}
	private static native String nativeAngle2DirectionString(int dir);

	// 描述位置关系的字符串
	public static String formatRelativePosition(Point src, Point dst, int precision, boolean isSpecial) {
		return nativeFormatRelativePosition(src.x, src.y, dst.x, dst.y, precision, isSpecial);
	}
	private static native String nativeFormatRelativePosition(int sx, int sy, int dx, int dy, int precision, boolean isSpecial);

	public static float len2NdsLen(float len) {
		return (float)(len * NDS_COORD_TIMES);
	}
	
	public static float ndsLen2Len(float ndsLen) {
		return (float)(ndsLen * NDS_COORD_TIMES_INVERT);
	}
	
	/**
	 * Not supported; always returns null.
	 * @param base64
	 * @return
	 */
	public static byte[] authBase64decode(String base64) {
		Logger.e(TAG, "Function is not supported!");
		return null;
	}
	
	/**
	 * Not supported; always returns null.
	 * @param fileName
	 * @return
	 */
	public static byte[] authDecryptFromFile(String fileName) {
		Logger.e(TAG, "Function is not supported!");
		return null;
	}
}
