/*
 * Adds to Mark what all native overlays share: color, layer, index, hit testing, selection and
 * bounding boxes. Each is forwarded to a static native function under NativeEnv.SyncObject when
 * the handle is nonzero. This class also manages native lifetime: the package-private constructor
 * stores a handle with mCreated false, and subclasses that create their own native object set
 * mCreated afterwards. finalize destroys the native object only in that case.
 */
package com.ellaza.map;

import android.graphics.Point;
import android.graphics.Rect;

import com.ellaza.mapdal.Logger;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NdsPoint;
import com.ellaza.mapdal.NdsRect;

/**
 * 地图复盖物
 */
public abstract class Overlay extends Mark {
	
	private static final String TAG = "[Overlay]";
	
	// Layer
	public class Layer {
		/** The annotation above the base map */
		public static final int aboveBase = 0;
		/** The annotation above the POIs */
		public static final int abovePoi = 2;
		/** The annotation above the buildings */
		public static final int aboveBuilding = 3;
		/** The annotation above the other annotations */
		public static final int aboveAnnotation = 4;
	}
	
	/**
	 * Stroke style codes are plain ints from 0 to 8; nothing in this class validates them.
	 */
	public class StrokeStyle {
		/** 实线 */
		public static  final int solid = 0;
		/** 平头端点的实线 */
		public static  final int solidWithButt = 1;
		public static  final int l10 = 2;
		public static  final int l63 = 3;
		/** 铁路线 */
		public static  final int railway = 4;
		/** 隧道线 */
		public static  final int tunnel = 5;
		/** 导航路线 */
		public static  final int route = 6;
		public static  final int l31 = 7;
		/** 未知 */
		public static  final int unknown = 8;
	}

	private static native void nativeDestroy(long overlay);
	private static native void nativeSetColor(long object, int color);
	private static native int nativeGetColor(long object);
	private static native int nativeGetLayer(long object);
	private static native void nativeSetLayer(long object, int layer);
	private static native int nativeGetIndex(long object);
	private static native int nativeHitTest(long object, int x, int y, Object result, boolean ndsPoint);
	private static native void nativeSetSelected(long object, boolean selected);
	private static native Object nativeGetBoundingBox(long object, boolean ndsPoint);

	/**
	 * Gives other classes in com.ellaza.map package-private access to the raw handle.
	 */
	long getOverlay() {
		return mHandle;
	}

	Overlay(long overlay) {
		mHandle = overlay;
		mCreated = false;
	}
	
	/**
	 * 设置颜色
	 * @param color 颜色
	 */
	public void setColor(int color) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetColor(mHandle, color);
			}			
		}
		else {
			// In this class, only setColor logs a zero handle; the other accessors return
			// silently.
			Logger.e(TAG, "[setColor] -> Native Object is null!");
		}
	}

	/**
	 * 获取当前颜色
	 * @return 颜色
	 */
	public int getColor() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeGetColor(mHandle);
			}			
		}
		else {
			return 0;
		}
	}

	/**
	 * 获取当前层次
	 * @return 层次
	 */
	public int getLayer() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeGetLayer(mHandle);
			}			
		}
		else {
			return 0;
		}
	}

	/**
	 * 设置层次
	 * @param layer 层次
	 */
	public void setLayer(int layer) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetLayer(mHandle, layer);
			}			
		}
	}

	/**
	 * 获取索引
	 * @return 索引
	 */
	public int getIndex() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeGetIndex(mHandle);
			}			
		}
		else {
			return 0;
		}
	}

	/**
	 * 测试位置坐标（设备坐标）
	 * @param pt 位置坐标
	 * @return 返回命中状态
	 */
	public int hitTest(Point pt, Point result) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// result is handed to native together with the device-coordinate flag. The hit
				// code comes straight from native, and 0 is returned when there is no handle.
				return nativeHitTest(mHandle, pt.x, pt.y, result, false);
			}			
		}
		else {			
			return 0;
		}
	}

	/**
	 * 测试位置坐标（NDS坐标）
	 * @param pt 位置坐标
	 * @return 返回命中状态
	 */
	public int hitTestNds(Point pt, NdsPoint result) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// pt is a Point in both variants; only the flag and the result type change.
				return nativeHitTest(mHandle, pt.x, pt.y, result, true);
			}			
		}
		else {
			return 0;
		}
	}

	/**
	 * 设置被选择状态
	 * @param selected true: 被选择状态;false:非被选择状态
	 */
	public void setSelected(boolean selected) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetSelected(mHandle, selected);
			}			
		}
	}

	/**
	 * 获取边界（设备坐标）
	 * @return 边界
	 */
	public Rect getBoundingBox() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// The flag picks the box type: false is cast to Rect here, and true is cast to
				// NdsRect in getBoundingBoxNds.
				return (Rect) nativeGetBoundingBox(mHandle, false);
			}			
		}
		else {
			return null;
		}
	}

	/**
	 * 获取边界（NDS坐标）
	 * @return 边界
	 */
	public NdsRect getBoundingBoxNds() {
		if (mHandle != 0) {
			synchronized(NativeEnv.SyncObject) {
				return (NdsRect) nativeGetBoundingBox(mHandle, true);
			}			
		}
		else {
			return null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Destroys only when mCreated is set. A wrapper built through Overlay(long) alone, or
			// cleared by Mark.setInvalid, leaves the native object alone. The handle is zeroed
			// afterwards.
			if (mHandle != 0) {
				if (mCreated) {
					nativeDestroy(mHandle);
					mCreated = false;
				}
				mHandle = 0;
			}
		}
		finally {
			// The finally block ensures super.finalize runs even if nativeDestroy throws.
			super.finalize();
		}
	}

}
