package com.ellaza.map;

import android.graphics.Point;

import com.ellaza.mapdal.NativeEnv;

/**
 * 点串复盖
 */
public class PointsOverlay extends Overlay {
	
	private static final String TAG = "[PointsOverlay]";
	
	private static native long nativeCreate(int size, boolean closed, int halo_size, int first_point_index, float standLineWidth, float dynamicLineWidth);
	private static native void nativeAddPoint(long object, int x, int y, int style, String resId);
	private static native void nativeClearPoints(long object);

	/**
	 * @param size 点个数
	 * @param closed 是否封闭 
	 * @param standLineWidth 静态线宽
	 * @param dynamicLineWidth 动态线宽
	 */
	public PointsOverlay(int size, boolean closed, int standLineWidth, int dynamicLineWidth) {
		// Fills the last two native arguments with Short.MIN_VALUE (-32768) and Short.MAX_VALUE
		// (32767). This is the same as the six-argument constructor with min -32768 and max 32767.
		super(nativeCreate(size, closed, standLineWidth, dynamicLineWidth, Short.MIN_VALUE, Short.MAX_VALUE));
		mCreated = true;
	}
	
	/**
	 * @param size 点个数
	 * @param closed 是否封闭 
	 * @param standLineWidth 静态线宽
	 * @param dynamicLineWidth 动态线宽
	 */
	public PointsOverlay(int size, boolean closed, int standLineWidth, int dynamicLineWidth, float min, float max) {
		super(nativeCreate(size, closed, standLineWidth, dynamicLineWidth, min, max));
		mCreated = true;
	}
	
	/**
	 * @param position 位置
	 * @param style 风格
	 * @param resUrl 图标资源的url
	 */
	public void addPoint(Point position, int style, String resUrl) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeAddPoint(mHandle, position.x, position.y, style, resUrl);
			}			
		}
	}
	
	/**
	 * @param positions 位置
	 * @param resUrls 图标url串 
	 * @param style 风格
	 */
	public void addPoints(Point[] positions, String[] resUrls, int style) {
		if (mHandle != 0) {
			// The whole batch is added under one lock hold, so no other native call can run in
			// between. resUrls must be at least as long as positions. Otherwise the loop throws
			// partway, and the points already added stay.
			synchronized (NativeEnv.SyncObject) {
				for (int i = 0; i < positions.length; ++i) {
					nativeAddPoint(mHandle, positions[i].x, positions[i].y, style, resUrls[i]);
				}
			}
		}
	}
	
	/**
	 * 清空所有点坐标
	 */
	public void clearPoints() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeClearPoints(mHandle);
			}			
		}
	}
	
}
