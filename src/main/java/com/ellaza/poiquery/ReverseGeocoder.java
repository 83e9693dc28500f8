/*
 * Wraps one native reverse-geocoding object per instance, reached through the long handle that
 * nativeAlloc returns. The constructor passes native code an internal callback that forwards each
 * status and error to the caller's EventHandler, along with this instance and the user data. Every
 * instance method checks for a non-zero handle first, then either calls native code or logs an
 * error and returns a fallback. A static map records live handles, so that finalize and
 * cleanupAllInternalHandles can each claim a handle by removing it, and only the caller whose
 * remove succeeds destroys it.
 */
package com.ellaza.poiquery;

import android.graphics.Point;

import com.ellaza.mapdal.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReverseGeocoder {
	private static final String TAG = "[ReverseGeocoder]";
	private static class SingletonHolder {
		/**
		 * Serves as a concurrent set of live native handles: the stored value is always 0, and
		 * only the presence of the key matters.
		 */
		static ConcurrentHashMap<Long, Integer> mInternalHandleMap = new ConcurrentHashMap<Long, Integer>();
	}

	/**
	 * Although the class is an inner one, its static final int constants can be read as
	 * ReverseGeocoder.Error.none without an instance.
	 */
	public class Error {
		public static final int none 		= 0;
		public static final int noResult 	= 2;
		public static final int noData 		= 3;
		public static final int netError 	= 4;
		public static final int noPermission= 5;
	};
	
	public class Event {
		public static final int none      	= 0;
		public static final int started 	= 1;
		public static final int succeeded	= 2;
		public static final int failed		= 3;
		public static final int canceled	= 4;
	};
	
	public class Mode {
		public static final int online      = 0;
		public static final int offline		= 1;
	};
	
	private static native long nativeAlloc(InternalEventHandler internalHandler);
	private static native void nativeSetMode(long handle, int mode);
	private static native int  nativeGetMode(long handle);
	private static native void nativeStart(long handle, int x, int y);
	private static native ReverseGeocoderDetail nativeGetResult(long handle);
	private static native void nativeCancel(long handle);
	private static native void nativeSetHostUrl(long handle, String url);
	private static native String nativeGetHostUrl(long handle);
	private static native String nativeGetDefaultHostUrl();
	private static native void nativeDestory(long handle);
	
	public interface EventHandler{
		void onReverseGeoRequest(ReverseGeocoder geoCoder, int status, int error, Object userData);
	}
	
	/**
	 * Stays 0 when nativeAlloc returns 0, and is set back to 0 after finalize, so every guarded
	 * method then only logs an error.
	 */
	private long mHandle = 0;
	private Object mUserData = null;
	private EventHandler mEventHandler = null;
	private InternalEventHandler mInternalEventHandler = null;
	private interface InternalEventHandler {
		void onReverseGeoRequest(int status, int error);
	}

	public ReverseGeocoder(EventHandler eventHandler) {
		this(eventHandler, null);
	}
	
	public ReverseGeocoder(EventHandler eventHandler, Object userData) {
		mEventHandler = eventHandler;
		// The anonymous handler reads mEventHandler and mUserData when each callback fires, not
		// when it is built, so it always sees their current values.
		mInternalEventHandler = new InternalEventHandler() {
			@Override
			public void onReverseGeoRequest(int status, int error) {
				if (mEventHandler != null) {
					mEventHandler.onReverseGeoRequest(ReverseGeocoder.this, status, error, mUserData);
				} else {
					Logger.e(TAG, TAG + " -> outer eventHandler not initialized");
				}
			}
		};
		mHandle = nativeAlloc(mInternalEventHandler);
		mUserData = userData;
		// register the native handle so it can be released later
		if (mHandle != 0) {
			SingletonHolder.mInternalHandleMap.put(mHandle, 0);
		}
	}

	public void setMode(int mode) {
		if (mHandle != 0) {
			Logger.i(8, TAG, "[setMode] -> mode = " + mode);
			nativeSetMode(mHandle, mode);
		} else {
			Logger.e(TAG, "[setMode] -> ReverseGeocoder Native Object is NULL!");
		}
	}
	
	public int getMode() {
		if (mHandle != 0) {
			int mode = nativeGetMode(mHandle);
			Logger.i(8, TAG, "[getMode] -> mode = " + mode);
			return mode;
		} else {
			Logger.e(TAG, "[getMode] -> ReverseGeocoder Native Object is NULL!");
		}
		// Without a handle this returns Mode.online, which callers cannot tell apart from a real
		// online setting.
		return Mode.online;
	}

	public ReverseGeocoderDetail getResult() {
		if (mHandle != 0) {
			Logger.i(8, TAG, "[getResult]");
			return nativeGetResult(mHandle);
		} else {
			Logger.e(TAG, "[getResult] -> ReverseGeocoder Native Object is NULL!");
		}
		return null;
	}
	
	public void start(Point point) {
		if (mHandle != 0) {
			// point must be non-null, because toString and its x and y fields are read before the
			// native call.
			Logger.i(8, TAG, "[start] -> point is " + point.toString());
			nativeStart(mHandle, point.x, point.y);
		} else {
			Logger.e(TAG, "[start] -> ReverseGeocoder Native Object is NULL!");
		}
	}
	
	public void cancel() {
		if (mHandle != 0) {
			Logger.i(8, TAG, "[cancel]");
			nativeCancel(mHandle);
		} else {
			Logger.e(TAG, "[cancel] -> ReverseGeocoder Native Object is NULL!");
		}
	}
	
	public void setHostUrl(String url) {
		if (mHandle != 0) {
			Logger.i(8, TAG, "[setHostUrl] -> url = " + url);
			nativeSetHostUrl(mHandle, url);
		} else {
			Logger.e(TAG, "[setHostUrl] -> ReverseGeocoder Native Object is NULL!");
		}
	}
	
	public String getHostUrl() {
		if (mHandle != 0) {
			String url = nativeGetHostUrl(mHandle);
			Logger.i(8, TAG, "[getHostUrl] -> url = " + url);
			return url;
		} else {
			Logger.e(TAG, "[getHostUrl] -> ReverseGeocoder Native Object is NULL!");
		}
		return null;
	}
	
	public static String getDefaultHostUrl() {
		String url = nativeGetDefaultHostUrl();
		Logger.i(8, TAG, "[getDefaultHostUrl] -> url = " + url);
		return url;
	}
	
	/**
	 * ConcurrentHashMap's iterator is weakly consistent, so removing entries while looping is
	 * allowed, and a handle claimed first by finalize returns null here and is skipped.
	 */
	static void cleanupAllInternalHandles() {
		for (Map.Entry<Long, Integer> entry : SingletonHolder.mInternalHandleMap
				.entrySet()) {
			long key = entry.getKey();
			// Only the thread whose remove takes the entry destroys the handle.
			if (SingletonHolder.mInternalHandleMap.remove(key) == null) {
				continue;
			}
			Logger.d(TAG, "[cleanupAllInternalHandles] remove handle " + key);
			nativeDestory(key);
		}
		SingletonHolder.mInternalHandleMap.clear();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (mHandle != 0) {
				Logger.i(TAG, "[finalize]" + mHandle);
				// The remove guard stops a handle that cleanupAllInternalHandles already destroyed
				// from being destroyed again, and mHandle is cleared in either case.
				if (SingletonHolder.mInternalHandleMap.remove(mHandle) != null) {
					nativeDestory(mHandle);
				}
				mHandle = 0;
			} else {
				Logger.e(TAG, "[finalize] -> ReverseGeocoder Native Object is NULL!");
			}
		} finally {
			// Calling super.finalize in finally makes it run even if logging or the native destroy
			// throws.
			super.finalize();
		}
	}
}
