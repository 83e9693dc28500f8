/*
 * Wraps a native annotation created from a point and an icon ID. The handle and the ownership flag
 * come from the base classes. finalize destroys the native object only while this wrapper owns it,
 * then sets the handle to 0.
 */
package com.ellaza.map;

import android.graphics.Point;

/**
 * 地图标注
 */
public class Annotation extends Mark {

	private static final String TAG = "[Annotation]";

	private static native long nativeCreate(int x, int y, int icon);
	private static native void nativeDestroy(long annotation);

	/**
	 * Package-private access to the raw handle. It is 0 after finalize or setInvalid.
	 */
	long getAnnotation() {
		return mHandle;
	}

	/**
	 * @param position 位置坐标
	 * @param icon 图标ID（registerCustomIcon 的返回值）
	 */
	public Annotation(Point position, int icon) {
		// Owned until a renderer takes it in addAnnotation.
		mHandle = nativeCreate(position.x, position.y, icon);
		mCreated = true;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (mHandle != 0) {
				if (mCreated) {
					nativeDestroy(mHandle);
					mCreated = false;
				}
				mHandle = 0;
			}
		}
		finally {
			// In finally so the superclass finalizer runs even if the native call throws.
			super.finalize();
		}
	}
}
