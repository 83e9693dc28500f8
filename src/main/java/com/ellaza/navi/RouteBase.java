/*
 * Wraps a native route object, held as a long handle, so Java code can query it. The constructor
 * adds a native reference and finalize releases it, so every wrapper built from a nonzero handle
 * holds one share until it is garbage collected. Each accessor checks that the handle is nonzero,
 * forwards to a static native method, logs, and returns the result. With a zero handle, accessors
 * log a warning and return a fallback such as 0, null, false, Type.offline or TmcStyle.normal.
 * Equality and hashing use only the handle, so two wrappers of the same native object are
 * interchangeable as map keys.
 */
package com.ellaza.navi;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.Logger;

public class RouteBase
{
	/**
	 * Codes returned by getType; offline doubles as the fallback when there is no native object.
	 */
	public class Type
	{
		public static final int offline = 1;
		public static final int online = 2;
	}
	
	/**
	 * Values meant for setDirectionsFlag; the setter forwards any int without checking it against
	 * these.
	 */
	public class DirectionsFlag
	{
		public static final int origin = 0;
		public static final int merged = 1;
		public static final int expand = 2;
	}
	
	/**
	 * Codes for setTmcStyle and getTmcStyle; normal is also the fallback getTmcStyle returns
	 * without a native object.
	 */
	public class TmcStyle
	{
		public static final int normal = 1;
		public static final int weaker = 2;
	}
	
	/**
	 * Native handle; 0 means no native object. Every method checks it before a native call, and
	 * finalize resets it to 0 after releasing, so one wrapper releases at most once.
	 */
	private long mRouteBase = 0L;
	
    public static final int NO_USE_CURRENT_DISTANCE  = Integer.MAX_VALUE;

	private static final String TAG = "[RouteBase]";

	/**
	 * Each native takes the raw handle as its first argument and is static, so the native side is
	 * reached only through the handle, never through this Java object.
	 */
	private static native void nativeAddRef(long routebase);
	private static native void nativeRelease(long routebase);
	private static native int nativeGetLength(long routebase);
	private static native int nativeGetEstimatedTime(long routebase);
	private static native RoutePlan nativeGetPlan(long routebase);
	private static native int nativeGetType(long routebase);
	private static native int nativeGetStartDirection(long routebase);
	private static native Rect nativeGetBoundingBox(long routebase);
	private static native Point nativeGetFirstShapePoint(long routebase);
	private static native Point nativeGetLastShapePoint(long routebase);
	private static native void nativeSetDirectionsFlag(long routebase, int flag);
	private static native int nativeGetCurrentIndexInDescriptions(long routebase, int distance);
    private static native int nativeGetDescriptionNumber(long routebase);
    private static native RouteDescriptionItem nativeGetDescriptionItem(long routebase, int index, int distance);
    private static native TmcSections nativeGetDescriptionItemTmcSection(long routebase, int index);
    private static native DateTime nativeGetTmcTime(long routebase);
    private static native TmcSections nativeGetTmcBar(long routebase, int maxPixelNum);
    private static native int nativeGetSegmentNumber(long routebase);
    private static native Point[] nativeGetSegmentFinePoints(long routebase, int index);
    private static native boolean nativeHasSailingRoute(long routebase);
	private static native boolean nativeHasToll(long routebase);
    private static native String nativeGetDescription(long routebase);
    private static native void nativeEnableTmcColors(long routebase, boolean enable);
    private static native boolean nativeIsTmcColorsEnabled(long routebase);
    private static native void nativeSetTmcStyle(long routebase, int style);
    private static native int nativeGetTmcStyle(long routebase);
	private static native int nativeGetSegmentIndexByDistance(long routebase, int distance);
	private static native boolean nativeIsTmcSupported(long routebase);
	private static native boolean nativeTestPoint(long routebase, int x, int y, int threshold);
	private static native byte[] nativeToJson(long routebase);
	private static native byte[] nativeGetTmcStates(long routebase);
	
    private static native long nativeGetNavInfoId (long routebase, int index);
    private static native long[] nativeGetNavInfoIds (long routebase);
    private static native int nativeGetTrafficLightNumber (long routebase);
    private static native int nativeGetLengthByTmcState (long routebase, int tmcState);
    
	/**
	 * Adopts an existing handle and adds a native reference, which finalize later drops. A zero
	 * handle is only logged; the object is still built and every accessor then returns its
	 * fallback.
	 */
	public RouteBase(long routebase) {
		mRouteBase = routebase;
		if (mRouteBase != 0 ) {
			RouteBase.nativeAddRef(mRouteBase);
		} else {
			Logger.w(TAG, TAG + " RouteBase Native Object is NULL!");
		}
	}
	
    /**
     * Returns the raw handle without adding a reference. The constructor's share is dropped when
     * this wrapper is finalized, so callers must keep the wrapper reachable while they use the
     * handle.
     */
    public long getRouteBase() {
        return mRouteBase;
    }

	/**
	 * Folds the 64-bit handle into 32 bits by XOR of its high and low halves, then applies 31 * 1
	 * + that. For example, handle 0x100000002 gives 1 ^ 2 = 3, and the result is 34.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (mRouteBase ^ (mRouteBase >>> 32));
		return result;
	}

	/**
	 * Compares by handle only, matching hashCode. Two wrappers around one native object are equal,
	 * and so are any two wrappers holding 0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouteBase other = (RouteBase) obj;
		if (mRouteBase != other.mRouteBase)
			return false;
		return true;
	}

	/**
	 * Runs when the wrapper is collected and drops the reference taken in the constructor.
	 * super.finalize sits in finally so it still runs if the native release throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (mRouteBase != 0) {
				Logger.d(TAG, "[finalize] -> routebase = " + mRouteBase);
				RouteBase.nativeRelease(mRouteBase);
				// Zeroing here makes a second finalize pass take the warning branch instead of
				// releasing again.
				mRouteBase = 0;
			} else {
				Logger.w(TAG, "[finalize] RouteBase Native Object is NULL!");
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Returns one of the Type codes; offline is returned when there is no native object.
	 */
	public int getType() {
		if (mRouteBase != 0) {
			int type = RouteBase.nativeGetType(mRouteBase);
			Logger.d(4, TAG, "[getType] -> type = " + type);
			return type;
		} else {
			Logger.w(TAG, "[getType] -> RouteBase Native Object is NULL!");
			return Type.offline;
		}
	}
	
	/**
	 * A missing native object also yields 0, which callers cannot tell apart from a zero-length
	 * result.
	 */
	public int getLength() {
		if (mRouteBase != 0) {
			int length = RouteBase.nativeGetLength(mRouteBase);
			Logger.d(4, TAG, "[getLength] -> " + length);
			return length;
		} else {
			Logger.w(TAG, "[getLength] -> RouteBase Native Object is NULL!");
			return 0;
		}
	}

	/**
	 * Falls back to 0 without a native object, just like getLength.
	 */
	public int getEstimatedTime() {
		if (mRouteBase != 0) {
			int et = RouteBase.nativeGetEstimatedTime(mRouteBase);
			Logger.d(4, TAG, "[getEstimatedTime] -> " + et);
			return et;
		} else {
			Logger.w(TAG, "[getEstimatedTime] -> RouteBase Native Object is NULL!");
			return 0;
		}
	}
	
    /**
     * Returns null without a native object, so callers must null-check the plan.
     */
    public RoutePlan getPlan() {
    	if (mRouteBase != 0) {
    		Logger.d(4, TAG, "[getPlan]");
    		return RouteBase.nativeGetPlan(mRouteBase);
    	} else {
    		Logger.w(TAG, "[getPlan] -> RouteBase Native Object is NULL!");
    		return null;
    	}
    }

	public int getStartDirection() {
		if (mRouteBase != 0) {
			int startDirection = RouteBase.nativeGetStartDirection(mRouteBase);
			Logger.d(4, TAG, "[getStartDirection] -> " + startDirection);
			return startDirection;
		} else {
			Logger.w(TAG, "[getStartDirection] -> RouteBase Native Object is NULL!");
			return 0;
		}
	}

	public Rect getBoundingBox() {
		if (mRouteBase != 0) {
			Rect boundingBox = RouteBase.nativeGetBoundingBox(mRouteBase);
			Logger.d(4, TAG, "[getBoundingBox] -> " + boundingBox.toShortString());
			return boundingBox;
		} else {
			Logger.w(TAG, "[getBoundingBox] -> RouteBase Native Object is NULL!");
			return null;
		}
	}

	public Point getFirstShapePoint() {
		if (mRouteBase != 0) {
			Point firstShapePoint = RouteBase.nativeGetFirstShapePoint(mRouteBase);
			Logger.d(4, TAG, "[getFirstShapePoint] -> " + firstShapePoint.toString());
			return firstShapePoint;
		} else {
			Logger.w(TAG, "[getFirstShapePoint] -> RouteBase Native Object is NULL!");
			return null;
		}
	}

	public Point getLastShapePoint() {
		if (mRouteBase != 0) {
			Point lastShapePoint = RouteBase.nativeGetLastShapePoint(mRouteBase);
			Logger.d(4, TAG, "[getLastShapePoint] -> " + lastShapePoint.toString());
			return lastShapePoint;
		} else {
			Logger.w(TAG, "[getLastShapePoint] -> RouteBase Native Object is NULL!");
			return null;
		}
	}
	
    /**
     * No validation happens here; without a native object the flag is dropped, with only a warning
     * logged.
     */
    public void setDirectionsFlag(int flag) {
    	if (mRouteBase != 0) {
    		Logger.d(4, TAG, "[setDirectionsFlag] -> flag = " + flag);
    		RouteBase.nativeSetDirectionsFlag(mRouteBase, flag);
    	} else {
    		Logger.w(TAG, "[setDirectionsFlag] -> RouteBase Native Object is NULL!");
    	}
    }
	
    /**
     * The fallback 0 is also a valid first index, so a missing native object cannot be told from
     * "at the first description" by the result alone.
     */
    public int getCurrentIndexInDescriptions(int distance) {
    	if (mRouteBase != 0) {
	        int index = RouteBase.nativeGetCurrentIndexInDescriptions(mRouteBase, distance);
			Logger.d(4, TAG, "[getCurrentIndexInDescriptions] -> distance = " + distance + ", index = " + index);
	        return index;
    	} else {
    		Logger.w(TAG, "[getCurrentIndexInDescriptions] -> RouteBase Native Object is NULL!");
    		return 0;
    	}
    }
    
    /**
     * Returns 0 without a native object, so a loop bounded by this count runs zero times.
     */
    public int getDescriptionNumber(){
    	if(mRouteBase != 0) {
    	    int number = RouteBase.nativeGetDescriptionNumber(this.mRouteBase);
    	    Logger.d(4, TAG, "[getDescriptionNumber] -> number = " + number);
    	    return number;
    	}  else {
    	    Logger.w(TAG, "[getDescriptionNumber] -> RouteBase Native Object is NULL!");
    	    return 0;
    	}
    }
    
    /**
     * Index and distance go to native unchecked. RouteDescriptionItem has a private constructor,
     * so these items come from the native side.
     */
    public RouteDescriptionItem getDescriptionItem(int index, int distance){
    	if(mRouteBase != 0) {
    		Logger.d(4, TAG, "[getDescriptionItem] -> index = " + index + ", distance = " + distance);
    		return RouteBase.nativeGetDescriptionItem(mRouteBase, index, distance);
    	}  else {   
    		Logger.w(TAG, "[getDescriptionItem] -> RouteBase Native Object is NULL!");
    		return null;
    	}
    }

	/**
	 * The only accessor that rejects a negative index before calling native; 0 is accepted. The
	 * index test comes first, so a negative index with a zero handle logs the index warning.
	 */
	public TmcSections getDescriptionItemTmcSection(int index) {
		if (mRouteBase!=0 && index>=0) {
			Logger.d(4, TAG, "[getDescriptionItemTmcSection] -> index = " + index);
			return RouteBase.nativeGetDescriptionItemTmcSection(mRouteBase, index);
		} else {
			if (index < 0) {
				Logger.w(TAG, "[getSegmentTmc] -> INDEX should be a positive number! (index = " + index + ")");
			} else {
				Logger.w(TAG, "[getSegmentTmc] -> RouteBase Native Object is NULL!");
			}
			return null;
		}
	}
	
	public DateTime getTmcTime()
	{
		if(mRouteBase!=0)
		{
			DateTime dateTime = RouteBase.nativeGetTmcTime(mRouteBase);
			Logger.d(4, TAG, "[getTmcTime] -> time is " + dateTime.toString());
			return dateTime;
		}
		else
		{
			Logger.w(TAG, "[getTmcTime] -> RouteBase Native Object is NULL!");
			return null;
		}
	}

	/**
	 * maxPixelNum goes to native as is; this method does no range check.
	 */
	public TmcSections getTmcBar(int maxPixelNum) {
		if (mRouteBase != 0) {
			Logger.d(4, TAG, "[getTmcBar] -> maxPixelNum = " + maxPixelNum);
			return RouteBase.nativeGetTmcBar(mRouteBase, maxPixelNum);
		}
		else {
			Logger.w(TAG, "[getTmcBar] -> RouteBase Native Object is NULL!");
			return null;
		}
	}
	
	public int getSegmentNumber() {
		if (mRouteBase != 0) {
			int result = RouteBase.nativeGetSegmentNumber(mRouteBase);
			Logger.d(4, TAG, "[getSegmentNumber] -> " + result);
			return result;
		} else {
			Logger.w(TAG, "[getSegmentNumber] -> RouteBase Native Object is NULL!");
			return 0;
		}
	}
	
	/**
	 * The index goes to native unchecked; without a native object this returns null, not an empty
	 * array.
	 */
	public Point[] getSegmentFinePoints(int index) {
		if (mRouteBase != 0) {
			Point[] result = RouteBase.nativeGetSegmentFinePoints(mRouteBase, index);
			Logger.d(4, TAG, "[getSegmentFinePoints] -> index = " + index + ", points size = " + result.length);
			return result;
		} else {
			Logger.w(TAG, "[getSegmentFinePoints] -> RouteBase Native Object is NULL!");
			return null;
		}
	}
	
	/**
	 * 路线中是否经过轮渡
	 * @return false：不经过轮渡或查询失败
	 */
	public boolean hasSailingRoute()
	{
		if(mRouteBase!=0)
		{
			boolean flag = RouteBase.nativeHasSailingRoute(mRouteBase);
			Logger.d(4, TAG, "[hasSailingRoute] -> " + flag);
			return flag;
		}
		else
		{
			Logger.w(TAG, "[hasSailingRoute] -> RouteBase Native Object is NULL!");
			return false;
		}
	}
	
	/**
	 * 路线中是否含有收费路段
	 * @return false：无收费路段或查询失败
	 */
	public boolean hasToll()
	{
		if(mRouteBase!=0)
		{
			boolean hasToll = RouteBase.nativeHasToll(mRouteBase);
			Logger.d(4, TAG, "[hasToll] -> " + hasToll);
			return hasToll;
		}
		else
		{
			Logger.w(TAG, "[hasToll] -> RouteBase Native Object is NULL!");
			return false;
		}
	}
	
	/**
	 * 获取路线描述
	 * @return 如果路线的描述信息为空或者为空字符串则返回null
	 */
    public String getDescription() {
        if (mRouteBase != 0) {
            String description = RouteBase.nativeGetDescription(mRouteBase);
            // TextUtils.isEmpty is true for both null and "", so either becomes null and callers
            // need only one check.
            if(TextUtils.isEmpty(description)){
                description = null;
            }
            Logger.d(4, TAG, "[getDescription] -> " + description);
            return description;
        } else {
            Logger.w(TAG, "[getDescription] -> RouteBase Native Object is NULL!");
            return null;
        }
    }
    
    /**
     * 使能拥堵状态颜色获取
     * @param enable
     */
	public void enableTmcColors(boolean enable) {
		if (mRouteBase != 0) {
			Logger.d(4, TAG, "[enableTmcColors] -> enable = " + enable);
			nativeEnableTmcColors(mRouteBase, enable);
		} else {
			Logger.w(TAG, "[enableTmcColors] -> RouteBase Native Object is NULL!");
		}
	}
	
	/**
	 * 判断拥堵状态颜色获取是否可用
	 */
	public boolean isTmcColorsEnabled() {
		if (mRouteBase != 0) {
			boolean result = nativeIsTmcColorsEnabled(mRouteBase);
			Logger.d(4, TAG, "[isTmcColorsEnabled] -> enable = " + result);
			return result;
		} else {
			Logger.w(TAG, "[isTmcColorsEnabled] -> RouteBase Native Object is NULL!");
			return false;
		}
	}
	
	/**
	 * 设置拥堵气泡样式
	 * @param style {@link TmcStyle}
	 */
	public void setTmcStyle(int style) {
		if (mRouteBase != 0) {
			Logger.d(4, TAG, "[setTmcStyle] -> style = " + style);
			nativeSetTmcStyle(mRouteBase, style);
		} else {
			Logger.w(TAG, "[setTmcStyle] -> RouteBase Native Object is NULL!");
		}
	}
	
	/**
	 * Returns TmcStyle.normal without a native object, so an unset or absent route reads as the
	 * normal style.
	 */
	public int getTmcStyle() {
		if (mRouteBase != 0) {
			int style = nativeGetTmcStyle(mRouteBase);
			Logger.d(4, TAG, "[getTmcStyle] -> style = " + style);
			return style;
		} else {
			Logger.w(TAG, "[getTmcStyle] -> RouteBase Native Object is NULL!");
			return TmcStyle.normal;
		}
	}
	
	/**
	 * 根据距离获取所在路段的索引
	 */
	public int _getSegmentIndexByDistance(int distance) {
		if (mRouteBase != 0) {
			int segmentIndex = nativeGetSegmentIndexByDistance(mRouteBase, distance);
			Logger.d(4, TAG, "[_getSegmentIndexByDistance] -> index = " + segmentIndex);
			return segmentIndex;
		}
		else {
			Logger.w(TAG, "[_getSegmentIndexByDistance] -> RouteBase Native Object is NULL!");
			return 0;
		}
	}

	public boolean isTmcSupported() {
		if (mRouteBase!=0) {
			boolean result = nativeIsTmcSupported(mRouteBase);
			Logger.d(4, TAG, "[isTmcSupported] -> " + result);
			return result;
		} else {
			Logger.w(TAG, "[getTmcStyle] -> RouteBase Native Object is NULL!");
			return false;
		}
	}
	
	/**
	 * 判断点是否在路线的阈值范围内
	 */
	public boolean testPoint(Point point, int threshold) {
		if (mRouteBase != 0) {
			boolean result = nativeTestPoint(mRouteBase, point.x, point.y, threshold);
			Logger.d(4, TAG, "[testPoint] -> " + result);
			return result;
		}
		else {
			Logger.w(TAG, "[testPoint] -> RouteBase Native Object is NULL!");
			return false;
		}
	}
	
	/**
	 * 返回路线拥堵状态数组
	 */
	public byte[] getTmcStates() {
		if (mRouteBase != 0) {
			return nativeGetTmcStates(mRouteBase);
		}
		else {
			Logger.w(TAG, "[getTmcStates] -> RouteBase Native Object is NULL!");
			return null;
		}
	}
	
	/**
	 * Returns the native bytes undecoded; turning them into text is left to the caller.
	 */
	public byte[] toJson() {
		if (mRouteBase != 0) {
			return nativeToJson(mRouteBase);
		}
		else {
			Logger.w(TAG, "[toJson] -> RouteBase Native Object is NULL!");
			return null;
		}
	}
	
    /**
     * The index goes to native unchecked; 0 is the fallback without a native object.
     */
    public long getNavInfoId (int index)
    {
        if (mRouteBase != 0)
        {
        	return nativeGetNavInfoId(mRouteBase, index);
        }
        else
        {
            Logger.w(TAG, "[getNavInfoId] -> RouteBase Native Object is NULL!");
            return 0;
        }
    }
    
    /**
     * Returns null rather than an empty array without a native object.
     */
    public long[] getNaviInfoIds ()
    {
        if (mRouteBase != 0)
        {
        	return nativeGetNavInfoIds(mRouteBase);
        }
        else
        {
            Logger.w(TAG, "[getNaviInfoIds] -> RouteBase Native Object is NULL!");
            return null;
        }
    }
    
    public int getTrafficLightNumber ()
    {
        if (mRouteBase != 0)
        {
            return nativeGetTrafficLightNumber(mRouteBase);
        }
        else
        {
            Logger.w(TAG, "[getTrafficLightNumber] -> RouteBase Native Object is NULL!");
            return 0;
        }
    }
    
    /**
     * tmcState goes to native as is; 0 without a native object.
     */
    public int getLengthByTmcState (int tmcState)
    {
        if (mRouteBase != 0)
        {
            return nativeGetLengthByTmcState(mRouteBase, tmcState);
        }
        else
        {
            Logger.w(TAG, "[getTmcLength] -> RouteBase Native Object is NULL!");
            return 0;
        }
    }
    
}
