/*
 * Wraps a native icon overlay that is built from a URL or a Bitmap. The public constructors create
 * the native object and mark it as created. Each accessor forwards to a static native function
 * keyed by the inherited handle, while holding NativeEnv.SyncObject. When the handle is zero,
 * setters do nothing and getters return 0, null or false. Position and orientation go through this
 * class's own native functions, not the ones declared in Mark.
 */
package com.ellaza.map;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ellaza.mapdal.NativeEnv;

/**
 * 图标复盖
 */
public class IconOverlay extends Overlay {
	
	private static final String TAG = "[IconOverlay]";
	
	private static native long nativeCreate(String url, boolean flip);
	private static native long nativeCreateWithBitmap(Bitmap bitmap, boolean flip);
	private static native void nativeSetImage(long object, String url);
	private static native void nativeMarkAsAnimated(long object, int count, String url);
	private static native void nativeSetScaleFactor(long object, float factor);
	private static native float nativeGetScaleFactor(long object);
	private static native void nativeSetPosition(long object, int x, int y);
	private static native Point nativeGetPosition(long object);
	private static native void nativeSetOrientAngle(long object, float angle);
	private static native float nativeGetOrientAngle(long object);
	private static native void nativeKeepSizeDespiteDistance(long object, boolean keep);
	private static native boolean nativeIsKeepSizeDespiteDistance(long object);
	
	/**
	 * Adopts an existing handle without setting mCreated, so Overlay.finalize will not call
	 * nativeDestroy on it.
	 */
	private IconOverlay(long overlay) {
		super(overlay);
	}
	
	/**
	 * @param url 图标的url
	 * @param flip 是否翻转
	 */
	public IconOverlay(String url, boolean flip) {
		// Overlay(long) has just reset mCreated to false, so the flag must be set after super
		// returns; only then will finalize destroy the native icon.
		super(nativeCreate(url, flip));
		mCreated = true;
	}
	
	/**
	 * @param bitmap 图标位图
	 * @param flip 是否翻转
	 */
	public IconOverlay(Bitmap bitmap, boolean flip) {
		super(nativeCreateWithBitmap(bitmap, flip));
		mCreated = true;
	}
	
	/**
	 * 设置图标
	 * @param url 图标的url地址
	 */
	public void setImage(String url) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetImage(mHandle, url);
			}		
		}
	}
	
	/**
	 * 标识为动态图标
	 */
	public void markAsAnimated(int framCount, String resId) {
		// The frame count and resource id go to native unchanged; no range or null check is done
		// on this side.
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeMarkAsAnimated(mHandle, framCount, resId);
			}		
		}
	}
	
	/**
	 * 设置缩放系数
	 */
	public void setScaleFactor(float factor) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetScaleFactor(mHandle, factor);
			}			
		}
	}
	
	/**
	 * 获取缩放系数
	 */
	public float getScaleFactor() {
		// Stays 0 when there is no native handle.
		float result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetScaleFactor(mHandle);
			}			
		}
		return result;
	}
	
	@Override
	public void setPosition(Point position) {
		// position is dereferenced only when a handle exists, so a null Point throws
		// NullPointerException only in that case.
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetPosition(mHandle, position.x, position.y);
			}			
		}
	}
	
	@Override
	public Point getPosition() {
		// Stays null when there is no native handle.
		Point result = null;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetPosition(mHandle);
			}			
		}
		return result;
	}
	
	/**
	 * 设置面向角度
	 * @param angle 角度
	 */
	public void setOrientAngle(float angle) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetOrientAngle(mHandle, angle);
			}			
		}
	}
	
	/**
	 * 获取面向角度
	 * @return 角度
	 */
	public float getOrientAngle() {
		float result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetOrientAngle(mHandle);
			}			
		}
		return result;
	}
	
	/**
	 * 不管相对于视点的距离，一直显示设定的像素大小
	 * @param keep true or false
	 */
	public void keepSizeDespiteDistance(boolean keep) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeKeepSizeDespiteDistance(mHandle, keep);
			}			
		}
	}
	
	/**
	 * 判断是否不管距离一直保持设定的像素大小
	 * @return  true or false
	 */
	public boolean isKeepSizeDespiteDistance() {
		// Returns from inside the synchronized block, which releases the lock. Without a handle it
		// falls through to false.
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeIsKeepSizeDespiteDistance(mHandle);
			}			
		}
		return false;
	}
	
	
}
