/*
 * Base for map marks backed by a native object. Each accessor checks the inherited handle, takes
 * the NativeEnv.SyncObject lock and forwards to a static native function, so calls into the native
 * map are serialized. With a zero handle, setters are no-ops and getters return null, false or -1.
 * Positions come in device or NDS coordinates, and both go through one native pair selected by a
 * boolean flag. Subclasses control the native lifetime through setCreated and setInvalid.
 */
package com.ellaza.map;

import android.graphics.Point;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NdsPoint;

public abstract class Mark extends StylizedObject {

	private static final String TAG = "[Mark]";

	private static native void nativeSetTitle(long object, String title);
	private static native String nativeGetTitle(long object);
	private static native void nativeSetSubtitle(long object, String subtitle);
	private static native String nativeGetSubtitle(long object);
	private static native void nativeSetPosition(long object, int x, int y, boolean ndsPoint);
	private static native Object nativeGetPosition(long object, boolean ndsPoint);
	private static native void nativeSetClickable(long object, boolean clickable);
	private static native boolean nativeIsClickable(long object);
	private static native void nativeSetHidden(long object, boolean hidden);
	private static native boolean nativeIsHidden(long object);
	private static native void nativeSetTag(long object, int tag);
	private static native int nativeGetTag(long object);
	private static native boolean nativeIsSelected(long object);
	
	private static native void nativeShowCallout(long object, boolean show);
	/**
	 * The callout style crosses to native as ten scalar arguments, unpacked from CalloutStyle in
	 * setCalloutStyle. The getter receives a whole CalloutStyle back.
	 */
	private static native void nativeSetCalloutStyle(long object, int titleSize, int subtitleSize, int titleColor, int subtitleColor, int titleColorHighlighted, int subtitleColorHighlighted, int leftIcon, int rightIcon, float anchorX, float anchorY);	
	private static native CalloutStyle nativeGetCalloutStyle(long object);

	/**
	 * Sets whether this wrapper counts as the creator of its native object. Overlay.finalize calls
	 * nativeDestroy only when this is true.
	 */
	protected void setCreated(boolean value) {
		mCreated = value;
	}

	/**
	 * Drops the handle without destroying the native object. Every later accessor then takes the
	 * zero-handle path, and Overlay.finalize skips destruction.
	 */
	protected void setInvalid() {
		mHandle = 0;
	}
	
	/**
	 * 设置主标题
	 * @param title 主标题
	 */
	public void setTitle(String title) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetTitle(mHandle, title);
			}			
		}
	}

	/**
	 * 获取主标题
	 * @return 主标题
	 */
	public String getTitle() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeGetTitle(mHandle);
			}			
		}
		else {
			return null;
		}
	}

	/**
	 * 设置副标题
	 * @param subtitle 副标题
	 */
	public void setSubtitle(String subtitle) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetSubtitle(mHandle, subtitle);
			}			
		}
	}

	/**
	 * 获取副标题
	 * @return 副标题
	 */
	public String getSubtitle() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeGetSubtitle(mHandle);
			}			
		}
		else {
			return null;
		}
	}

	/**
	 * 设置位置（设备坐标）
	 * @param position 位置坐标
	 */
	public void setPosition(Point position) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// false selects device coordinates; setPositionNds calls the same native function
				// with true.
				nativeSetPosition(mHandle, position.x, position.y, false);
			}			
		}
	}

	/**
	 * 获取位置坐标（设备坐标）
	 * @return 位置坐标
	 */
	public Point getPosition() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// The native function returns Object because the flag decides the type. With false
				// the result is cast to Point, and any other type would raise ClassCastException.
				return (Point) nativeGetPosition(mHandle, false);
			}			
		}
		else {
			return null;
		}
	}

	/**
	 * 设置位置（NDS坐标）
	 * @param ndsPoint 位置坐标
	 */
	public void setPositionNds(NdsPoint ndsPoint) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetPosition(mHandle, ndsPoint.x, ndsPoint.y, true);
			}			
		}
	}

	/**
	 * 获取位置坐标（NDS坐标）
	 * @return 位置坐标
	 */
	public NdsPoint getPositionNds() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// With true the result is cast to NdsPoint, mirroring getPosition.
				return (NdsPoint) nativeGetPosition(mHandle, true);
			}			
		}
		else {
			return null;
		}
	}

	/**
	 * 设置能否点击
	 * @param clickable true or false;
	 */
	public void setClickable(boolean clickable) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetClickable(mHandle, clickable);
			}			
		}
	}

	/**
	 * 判断是否可以点击
	 * @return true or false
	 */
	public boolean isClickable() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeIsClickable(mHandle);
			}			
		}
		else {
			return false;			
		}
	}

	/**
	 * 设置是否隐藏
	 * @param hidden true: 隐藏;false:显示
	 */
	public void setHidden(boolean hidden) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetHidden(mHandle, hidden);
			}			
		}
	}

	/**
	 * 判断是否隐藏
	 * @return true: 隐藏;false:显示
	 */
	public boolean isHidden() {
		if (mHandle != 0){
			synchronized (NativeEnv.SyncObject) {
				return nativeIsHidden(mHandle);
			}			
		}
		else {
			return false;
		}
	}

	/**
	 * 设置整型标志
	 * @param tag 整型标志
	 */
	public void setTag(int tag) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeSetTag(mHandle, tag);
			}			
		}
	}

	/**
	 * 获取整型标志
	 * @return 整型标志
	 */
	public int getTag() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				return nativeGetTag(mHandle);
			}			
		}
		else {
			// -1 rather than 0 is returned when there is no handle.
			return -1;
		}
	}

	/**
	 * 判断是否被选择
	 * @return true: 被选择状态;false:非被选择状态
	 */
	public boolean isSelected(){
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// Selection can only be read here; the matching setter is Overlay.setSelected.
				return nativeIsSelected(mHandle);
			}			
		}
		else {
			return false;
		}
	}

	/**
	 * 显示或隐藏标注
	 */
	public void showCallout(boolean show) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				nativeShowCallout(mHandle, show);
			}			
		}
	}

	/**
	 * 设置标注样式
	 */
	public void setCalloutStyle(CalloutStyle style) {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// Unpacks the style field by field. style and style.anchor are dereferenced only
				// when a handle exists, so a null there throws NullPointerException only in that
				// case.
				nativeSetCalloutStyle(mHandle, 
									  style.titleSize, 
									  style.subtitleSize, 
									  style.titleColor, 
									  style.subtitleColor, 
									  style.titleColorHighlighted, 
									  style.subtitleColorHighlighted,
									  style.leftIcon,
									  style.rightIcon,
									  style.anchor.getX(),
									  style.anchor.getY());
			}			
		}
	}

	/**
	 * 获取标注样式
	 * @return 样式
	 */
	public CalloutStyle getCalloutStyle() {
		if (mHandle != 0) {
			synchronized (NativeEnv.SyncObject) {
				// Returns the native result directly; the value is null when there is no handle.
				return nativeGetCalloutStyle(mHandle);
			}			
		}
		else {
			return null;
		}
	}
}
