/*
 * Builds a native polygon overlay from device points or NDS points. The vertices are split into
 * parallel x and y arrays and passed with a coordinate flag. The constructor then sets the layer
 * to aboveBase and marks the object as created. Style and border accessors forward to static
 * native functions under NativeEnv.SyncObject and return 0 when the handle is zero.
 */
package com.ellaza.map;

import android.graphics.Point;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NdsPoint;

/**
 * 多边形复盖
 */
public class PolygonOverlay extends Overlay {

	private static final String TAG = "[PolygonOverlay]";

	/**
	 * The values satisfy areaOnly | borderOnly == both, since 1 | 2 = 3.
	 */
	public class Style {
		/** 仅区域 */
		public static final int areaOnly = 1;
		/** 仅边界 */
		public static final int borderOnly = 2;
		/** 区域和边界 */
		public static final int both = 3;
	}

	private static native long nativeCreate(int[] x, int[] y, boolean ndsPoint);
	private static native void nativeSetStyle(long object, int style);
	private static native int nativeGetStyle(long object);
	private static native void nativeSetBorderColor(long object, int color);
	private static native int nativeGetBorderColor(long object);
	private static native void nativeSetBorderWidth(long object, float width);
	private static native float nativeGetBorderWidth(long object);
	private static native void nativeSetBorderStyle(long object, int style);
	private static native int nativeGetBorderStyle(long object);

	/**
	 * Example: pts {(10, 20), (30, 40)} gives x = {10, 30} and y = {20, 40}. An empty array gives
	 * two empty arrays, and a null element throws NullPointerException.
	 */
	private static long create(Point[] pts) {
		int[] x = new int[pts.length];
		int[] y = new int[pts.length];
		
		for (int i = 0; i < pts.length; i++) {
			x[i] = pts[i].x;
			y[i] = pts[i].y;
		}

		// false marks device coordinates; the NdsPoint variant passes true.
		return nativeCreate(x, y, false);
	}

	private static long create(NdsPoint[] ndsPts) {
		int[] x = new int[ndsPts.length];
		int[] y = new int[ndsPts.length];
		
		for (int i = 0; i < ndsPts.length; i++) {
			x[i] = ndsPts[i].x;
			y[i] = ndsPts[i].y;
		}

		return nativeCreate(x, y, true);
	}

	private PolygonOverlay(long overlay) {
		super(overlay);
	}
	
	/**
	 * @param pts 多边形的顶点
	 */
	public PolygonOverlay(Point[] pts) {
		// create runs before the Overlay constructor, so the arrays are built before any handle is
		// stored. setLayer then applies to the new handle, and it does nothing if creation
		// returned 0.
		super(create(pts));
		// 默认的Layer为aboveBase
		setLayer(Layer.aboveBase);
		// Set last, because Overlay(long) reset it to false.
		mCreated = true;
	}
	
	/**
	 * @param ndsPts 多边形的顶点
	 */
	public PolygonOverlay(NdsPoint[] ndsPts) {
		super(create(ndsPts));
		setLayer(Overlay.Layer.aboveBase);
		mCreated = true;
	}
	
	/**
	 * 设置风格
	 * @param style 风格值
	 */
	public void setStyle(int style) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetStyle(mHandle, style);
			}			
		}
	}
	
	/**
	 * 获取风格
	 * @return 风格值
	 */
	public int getStyle() {
		// 0 is not one of the Style codes, so it stands for a missing handle here.
		int result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetStyle(mHandle);
			}			
		}
		return result;
	}
	
	/**
	 * 设置边界颜色
	 * @param color 颜色值
	 */
	public void setBorderColor(int color) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetBorderColor(mHandle, color);
			}			
		}
	}
	
	/**
	 * 获取边界颜色
	 * @return 颜色值
	 */
	public int getBorderColor() {
		int result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetBorderColor(mHandle);
			}			
		}
		return result;
	}
	
	/**
	 * 设置边界宽度
	 * @param width 宽度值
	 */
	public void setBorderWidth(float width) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetBorderWidth(mHandle, width);
			}			
		}
	}
	
	/**
	 * 获取边界宽度
	 * @return 宽度值
	 */
	public float getBorderWidth() {
		float result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetBorderWidth(mHandle);
			}			
		}
		return result;
	}
	
	/**
	 * 设置边界的风格
	 * @param style 风格值
	 */
	public void setBorderStyle(int style) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetBorderStyle(mHandle, style);
			}			
		}
	}
	
	/**
	 * 获取边界的风格
	 * @return 风格值
	 */
	public int getBorderStyle() {
		int result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetBorderStyle(mHandle);
			}			
		}
		return result;
	}

}
