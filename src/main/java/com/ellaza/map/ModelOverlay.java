/*
 * Wraps a native 3D model overlay created from a URL. The public constructor creates the native
 * object and marks it as created. The size, heading and scale accessors forward to static native
 * functions under the NativeEnv.SyncObject lock. With a zero handle, setters do nothing and
 * getters return 0.
 */
package com.ellaza.map;

import com.ellaza.mapdal.NativeEnv;

/**
 * 3D模型复盖
 */
public class ModelOverlay extends Overlay {
	
	private static final String TAG = "[ModelOverlay]";
	
	private static native long nativeCreate(String url, boolean flip);
	/**
	 * The native setter names its value width; setSize passes its size argument into it.
	 */
	private static native void nativeSetSize(long object, int width);
	private static native int nativeGetSize(long object);
	private static native void nativeSetHeading(long object, int heading);
	private static native int nativeGetHeading(long object);
	private static native void nativeSetScaleFactor(long object, float scaleFactor);
	private static native float nativeGetScaleFactor(long object);
	
	/**
	 * Adopts an existing handle with mCreated left false, so finalize never destroys it.
	 */
	private ModelOverlay(long overlay) {
		super(overlay);
	}
	
	/**
	 * @param url 模型的url
	 * @param flip 是否翻转
	 */
	public ModelOverlay(String url, boolean flip) {
		super(nativeCreate(url, flip));
		// Must come after super, because Overlay(long) has just set mCreated to false.
		mCreated = true;
	}
	
	/**
	 * 设置模型大小
	 * @param size 模型大小
	 */
	public void setSize(int size) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetSize(mHandle, size);
			}			
		}
	}
	
	/**
	 * 获取模型大小
	 * @return 模型大小
	 */
	public int getSize() {
		int result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetSize(mHandle);
			}			
		}
		return result;
	}
	
	/**
	 * 设置模型朝向
	 * @param heading 角度
	 */
	public void setHeading(int heading) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetHeading(mHandle, heading);
			}			
		}
	}
	
	/**
	 * 获取模型朝向
	 * @return 角度
	 */
	public int getHeading() {
		// Heading is an int here, unlike the float angles of IconOverlay; it is 0 when there is no
		// handle.
		int result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetHeading(mHandle);
			}			
		}
		return result;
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
		float result = 0;
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				result = nativeGetScaleFactor(mHandle);
			}			
		}
		return result;
	}

}
