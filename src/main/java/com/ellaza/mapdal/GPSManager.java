/*
 * Feeds device location and satellite data from Android's LocationManager into native code, all
 * through static state. init stores the manager, builds a handler on the caller's looper, sets
 * provider criteria and calls nativeInit. open registers location and GPS-status listeners and
 * starts a daemon that marks the fix invalid after two seconds without updates. close undoes open,
 * and cleanup undoes init. updateGPSInfo turns each location into scaled integers in mGpsInfo, and
 * invokeGpsCallback passes those and the Satellites arrays to native code.
 */
package com.ellaza.mapdal;

import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

@Internal
final class GPSManager {

	private final static String TAG = "[" + GPSManager.class.getSimpleName() + "]";

	private static final String NETWORK_PROVIDER = "network";
	private static final String GPS_PROVIDER = "gps";
	private static final String GPS_MAPBAR_PROVIDER = "mapbargps";
	
	private static final int GPS_SUCCESS = 0;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int INTERVAL_SECONDS = 1000;
	private static final int MIN_DISTANCE_METERS = 0;

	private static LocationManager mLocationManager = null;
	private static Criteria criteria = null;
	private static boolean isGPSOpened = false;
	private static boolean isNetworkLocationEnabled = false;

	/**
	 * Speed in m/s is multiplied by this before truncation, so 10 m/s is passed as 1280.
	 */
	private static final int FIXPT_SHIFT = 128;
	
	/**
	 * Degrees are multiplied by this before truncation, so a longitude of 116.39123 becomes
	 * 11639123.
	 */
	private static final int NATIVE_ACCURACY = 100000;


	/** 最大可见卫星数 */
	private static final int MAX_SATELLIT_NUMBER = 20;
	/**
	 * Requested update interval in milliseconds for every provider registration.
	 */
	private static final int GPS_DEFAULT_INTERVAL = 1000;

	private static boolean mInited = false;
	private static boolean mIsFirstConnected = false;
	/**
	 * The single shared fix, written by updateGPSInfo and the daemon under the class lock and read
	 * by invokeGpsCallback.
	 */
	private static MapbarGpsInfo mGpsInfo = null;

	private static Handler mHandler = null;

	// true: 使用系统LocationManager获取定位

	private static boolean mUseJNaviCoreImp = false;

	private static boolean mUseGpsLog = false;

	private static boolean mUseExperienceAccuracy = false;

	/**
	 * The last fix that passed validation. Until it is set, invokeGpsCallback sends nothing and
	 * the speed-zero policy does not apply.
	 */
	private static Location mOldLocation = null;

 	private static boolean mSpeedZeroPolicySwitcher = false;

	/**
	 * Once more than GPS_ACCURACY_COUNT_MAX poor fixes have accumulated, updateGPSInfo gives poor
	 * fixes GPS_DEFAULT_ACCURACY instead. More than GPS_FIX_GPS_COUNT_MAX good fixes then reset
	 * both counters.
	 */
	private static final int GPS_ACCURACY_COUNT_MAX = 5;
	private static final int GPS_FIX_GPS_COUNT_MAX = 10;
	
	private static final int GPS_DEFAULT_ACCURACY = 40;
	private static final int GPS_EXPERIENCE_ACCURACY = 80;
	/**
	 * A fix reporting accuracy above this many metres, or none at all, is marked invalid.
	 */
	private static final int GPS_INVALID_ACCURACY = 120;

	private static int mAccuracyCount = 0;
	private static int mFixGpsCount = 0;

	private static boolean mGPSIsRegistered = false;
	private static boolean mNetworkIsRegistered = false;
	
	private static int mSatelliteMaxNumber = 0;
	private static int mSatelliteNumber = 0;
	/**
	 * Starts at Long.MAX_VALUE, so elapsed time is negative until a fix arrives; the daemon also
	 * waits for mIsFirstConnected before using it.
	 */
	private static volatile long mLastLocationModify = Long.MAX_VALUE;

	/**
	 * Identity of the current daemon; replacing or clearing it tells the running loop to exit.
	 */
	private static volatile Thread mDaemonThread = null;

	private native static void nativeInit();

	private native static void nativeCleanup();

	private native static void nativeSetSignalLostDelay(int ms);

	private native static void nativeCallback(boolean valid, int longitude, int latitude, int altitude, int hop,
			int ori, int speed, int satelliteMaxNumber, int satelliteNumber, short[] satId, short[] elevation,
			short[] azimuth, short[] SNRatio, int startIndex);

	/**
	 * Fixed-size buffers reused for every satellite update and passed straight to native code.
	 * Only the first number entries are current; later entries keep older values.
	 */
	private static class Satellites {
		public static int number = 0;
		public static short satId[] = new short[MAX_SATELLIT_NUMBER];
		public static short elevation[] = new short[MAX_SATELLIT_NUMBER];
		public static short azimuth[] = new short[MAX_SATELLIT_NUMBER];
		public static short SNRatio[] = new short[MAX_SATELLIT_NUMBER];
	}

	/**
	 * Asks for the best enabled provider matching the fine-accuracy, low-power criteria, and the
	 * passive provider does not count. Without mUseJNaviCoreImp the answer is false.
	 */
	static boolean isEnabled() {
		if (!mUseJNaviCoreImp) {
			return false;
		}
			String provider = mLocationManager.getBestProvider(criteria, true);
			if (provider != null && !provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
				return mLocationManager.isProviderEnabled(provider);
			} else {
				return false;
			}
	}

	/**
	 * 功能： <br>
	 * 网络定位仅在调试模式下可用，这里只输出警告 <br>
	 * Method: <br>
	 * #enableNetworkLocation(boolean)<br>
	 *
	 * Arguments: <br>
	 * enabled 未使用 <br>
	 * Returns: <br>
	 * void <br>
	 */
	static void enableNetworkLocation(boolean enabled) {
		Logger.w(1, TAG, "Network location is only available under Debug Mode");
	}

	static boolean isOpened() {
		if (!mUseJNaviCoreImp) {
			return false;
		}
		return isGPSOpened;
	}

	static MapbarGpsInfo getGpsInfo() {
		return mGpsInfo;
	}

	/**
	 * 功能： <br>
	 * 开启GPS<br>
	 * Method: <br>
	 * #open()<br>
	 * <br>
	 * void <br>
	 */
	static void open() {
		// The daemon starts only while inited and not yet open, and before the mUseJNaviCoreImp
		// check, so it also runs when no listener gets registered.
		if (mInited && !isGPSOpened) {
			mDaemonThread = new Thread() {
				@Override
				public void run() {
					final Thread thisThread = Thread.currentThread();
					do {
						// Returns when close cleared mDaemonThread or a later open replaced it, so
						// a stale loop stops at its next pass.
						if (GPSManager.mDaemonThread != thisThread) {
							return;
						}

						// The same lock as updateGPSInfo, so a fix that arrives meanwhile is not
						// marked invalid.
						synchronized (GPSManager.class) {
							if (mIsFirstConnected) {
								long nowTime = System.currentTimeMillis();
								long deltaTime = nowTime - mLastLocationModify;

								// With the last fix at t and now t+2500, more than 2000 ms have
								// passed. The fix is marked invalid and pushed to native code,
								// repeating each second until a fix arrives.
								if (deltaTime > 2000) {
									mGpsInfo.valid = false;
									sendMessageToMainThread();
								}
							}
						}

						try {
							sleep(1000);
						} catch (InterruptedException e) {
							if (!isGPSOpened) {
								return;
							}
						} catch (Throwable e) {
							if (!isGPSOpened) {
								return;
							}
							throw e;
						}
					} while (isGPSOpened);
				}
				


			};
			mDaemonThread.setName("GPSDaemon");
			mDaemonThread.setDaemon(true);
			mDaemonThread.start();
		}

		// 不使用JNaviCoreImp时只标记为已开启
		if (!mUseJNaviCoreImp) {
			isGPSOpened = true;
			return;
		}

		if (mInited && !isGPSOpened) {
			// In log playback no system listeners are registered, but the state is still marked
			// open.
			if (!mUseGpsLog) {

				if (mLocationManager.getProvider(GPS_PROVIDER) != null) {
					requestUpdatesFromProvider(GPS_PROVIDER);
				}

				if (isNetworkLocationEnabled && mLocationManager.getProvider(NETWORK_PROVIDER) != null) {
					requestUpdatesFromProvider(NETWORK_PROVIDER);
				}
				mLocationManager.addGpsStatusListener(mStatusListener);
			}
			isGPSOpened = true;
		}
	}
	
	static void enableSpeedZeroPolicy(boolean enabled) {
		mSpeedZeroPolicySwitcher = enabled;
	}
	
	static boolean isSpeedZeroPolicyEnabled() {
		return mSpeedZeroPolicySwitcher;
	}

	/**
	 * 功能： <br>
	 * 设置GPS定位有效间隔 <br>
	 *
	 * Method: <br>
	 * #setSignalLostDelay(int)
	 *
	 * Arguments: <br>
	 * int millis 间隔毫秒数<br>
	 *
	 * void <br>
	 */
	static void setSignalLostDelay(int millis) {
		nativeSetSignalLostDelay(millis);
	}

	/**
	 * 功能： <br>
	 * 关闭GPS<br>
	 * Method: <br>
	 * #close()<br>
	 * <br>
	 * void <br>
	 */
	static void close() {
		if (mInited && mLocationManager != null) {
			// A no-op when not open or in log playback, so a second close does nothing.
			if (!isGPSOpened || mUseGpsLog) {
				return;
			}
			// Clearing the reference makes the daemon loop return at its next check without
			// needing an interrupt.
			mDaemonThread = null;
			if (mGPSIsRegistered || mNetworkIsRegistered) {
				// One removeUpdates covers both providers because they share gpsListener.
				mLocationManager.removeUpdates(gpsListener);
				mGPSIsRegistered = false;
				mNetworkIsRegistered = false;
			}
			// open adds the status listener even when no provider was registered.
			mLocationManager.removeGpsStatusListener(mStatusListener);
			mSatelliteNumber = 0;
			mSatelliteMaxNumber = 0;
			// Resetting mIsFirstConnected keeps the daemon from checking a stale timestamp after a
			// reopen.
			isGPSOpened = false;
			mIsFirstConnected = false;
		}
	}

	/**
	 * 功能： <br>
	 * 更新GPS当前状态 <br>
	 * Method: <br>
	 * #updateGPSInfo(Location)<br>
	 * Arguments: <br>
	 * Location location
	 *            当前GPS的navigation数据<br>
	 *            
	 * void <br>
	 */
	static synchronized void updateGPSInfo(Location location) {
		// The method holds the class lock, the one the daemon takes, so the validity flag and
		// timestamp change together; fixes are ignored before init.
		if (!mInited) {
			return;
		}

		// A null location only clears validity; nothing is sent to native code in that case.
		if (location == null) {
			mGpsInfo.valid = false;
		} else {
			mGpsInfo.valid = true;
			mLastLocationModify = System.currentTimeMillis();
			
			// When a fix has no speed (getSpeed then reports 0) and a valid fix came before, only
			// the speed is zeroed and the rest is skipped. Position and callback are left out,
			// though the fix was already marked valid and timestamped.
			if (mSpeedZeroPolicySwitcher && !location.hasSpeed() && location.getSpeed() <= 0.1) {
				if (mOldLocation != null) {
					mGpsInfo.speed = 0;
					return;
				}
			}
			
			mGpsInfo.longitude = (int) (location.getLongitude() * NATIVE_ACCURACY);
			mGpsInfo.latitude = (int) (location.getLatitude() * NATIVE_ACCURACY);
			
			{
				// After repeated poor fixes, good ones (under 120 m) are counted, and the eleventh
				// resets both counters. Any other fix gets 40 m, which also gives it an accuracy
				// value, so the check below keeps it valid.
				if (mAccuracyCount > GPS_ACCURACY_COUNT_MAX) {
					if (location.hasAccuracy() && location.getAccuracy() < GPS_INVALID_ACCURACY) {
						mFixGpsCount++;
						if (mFixGpsCount > GPS_FIX_GPS_COUNT_MAX) {
							mAccuracyCount = 0;
							mFixGpsCount = 0;
						}
					} else {
						location.setAccuracy(GPS_DEFAULT_ACCURACY);
					}
				}
			}
			//高度
			mGpsInfo.altitude = (int) location.getAltitude();
			// The bearing is rounded to whole degrees: 359.6 becomes 360, which is normalized
			// below to 0.
			mGpsInfo.ori = (int) (location.getBearing() + 0.5f);
			mGpsInfo.speed = (int) (location.getSpeed() * FIXPT_SHIFT);
			// Each fix with no accuracy, or one over 120 m, counts toward the recovery mode above
			// and is sent as invalid.
			if (!location.hasAccuracy() || location.getAccuracy() > GPS_INVALID_ACCURACY) {
				mAccuracyCount++;
				mGpsInfo.valid = false;
			}
			if (!mUseExperienceAccuracy) {
				// hop is twice the accuracy in metres, rounded: 15.3 m gives 31. With the
				// experience setting it is fixed at 160.
				mGpsInfo.hop = (int) (location.getAccuracy() * 2f + 0.5d);
			}else {
				mGpsInfo.hop = GPS_EXPERIENCE_ACCURACY * 2;
			}

			if (mGpsInfo.valid) {
				// Normalization and conversion run only for valid fixes: bearing 30 becomes 60,
				// 180 becomes 270, and 0 becomes 90.
				if (mGpsInfo.ori < 0) {
					mGpsInfo.ori += 360;
				}else if(mGpsInfo.ori >= 360){
					mGpsInfo.ori -= 360;
				}
				// 将正北顺时针的方位角转换为正东逆时针的角度
				mGpsInfo.ori = (mGpsInfo.ori > 90) ? 450 - mGpsInfo.ori : 90 - mGpsInfo.ori;
				if (mIsFirstConnected == false) {
					mIsFirstConnected = true;
				}
				// Only a valid fix becomes mOldLocation, which is what lets invokeGpsCallback send
				// anything.
				mOldLocation = location;
			}
 
			// Fixes arriving off the main looper are posted to the handler built in init instead
			// of calling native code directly.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				invokeGpsCallback();
			} else {
				sendMessageToMainThread();
			}

		}
	}

	/**
	 * 功能： <br>
	 * 更新卫星状态<br>
	 * Method: <br>
	 * #updateSatelliteStatus(Iterable<GpsSatellite>)<br>
	 * Arguments: <br>
	 * Iterable<GpsSatellite> gpsStatus 卫星状态<br>
	 * void <br>
	 */
	static void updateSatelliteStatus(Iterable<GpsSatellite> gpsStatus) {
		// Copies at most MAX_SATELLIT_NUMBER satellites, so with 25 visible only the first 20 are
		// kept and both counts become 20. Values are truncated to short, so angles and SNR lose
		// their fractions.
		int i = 0;
		for (GpsSatellite gpsSatellite : gpsStatus) {
			if (i >= MAX_SATELLIT_NUMBER) {
				break;
			}
			Satellites.satId[i] = (short) gpsSatellite.getPrn();
			Satellites.elevation[i] = (short) gpsSatellite.getElevation();
			Satellites.azimuth[i] = (short) gpsSatellite.getAzimuth();
			Satellites.SNRatio[i] = (short) gpsSatellite.getSnr();

			i++;
		}
		mSatelliteNumber = i;
		mSatelliteMaxNumber = i;
		Satellites.number = i;
	}
	
	/**
	 * The same copy for MapbarGpsSatellite lists, bounded by both the list size and the array
	 * size.
	 */
	static void updateSatelliteStatus(ArrayList<MapbarGpsSatellite> gpsSatellite) {
		int i = 0;
		for (i = 0; i < MAX_SATELLIT_NUMBER && i < gpsSatellite.size(); ++i) {
			MapbarGpsSatellite satellite = gpsSatellite.get(i);
			Satellites.satId[i] = (short) satellite.getPrn();
			Satellites.elevation[i] = (short) satellite.getElevation();
			Satellites.azimuth[i] = (short) satellite.getAzimuth();
			Satellites.SNRatio[i] = (short) satellite.getSnr();
		}

		mSatelliteNumber = i;
		mSatelliteMaxNumber = i;
		Satellites.number = i;
	}
	
	static void invokeGpsCallback() {
		// Calls into native code are serialized on NativeEnv.SyncObject, and nothing is sent
		// before the first valid fix.
		synchronized (NativeEnv.SyncObject) {
			if (mOldLocation != null) {
				nativeCallback(mGpsInfo.valid, mGpsInfo.longitude, mGpsInfo.latitude, mGpsInfo.altitude, mGpsInfo.hop,
						mGpsInfo.ori, mGpsInfo.speed, mSatelliteMaxNumber, mSatelliteNumber, Satellites.satId,
						Satellites.elevation, Satellites.azimuth, Satellites.SNRatio, Satellites.number);
			}
		}
	}

	/**
	 * 功能： <br>
	 * 初始化GPSManager<br>
	 * Method: <br>
	 * #init(LocationManager)<br>
	 * <br>
	 * void <br>
	 */
	static void init(LocationManager lm) {
		// A second init is ignored. If lm is null, the handler is still built but mInited stays
		// false, so a later init can retry.
		if (mInited) {
			return;
		}
		// The handler uses the looper of the thread calling init, and posted fixes are turned into
		// native callbacks there.
		mHandler = new Handler() {

			@Override
	        public void handleMessage(Message msg) {
	            // process incoming messages here
	            switch (msg.what) {
	            case GPS_SUCCESS:
	            	invokeGpsCallback();
	                break;
	            default:
	                break;
	            }
	        }
	    };
	    
		mLocationManager = lm;
		if (mLocationManager == null) {
			return;
		}
		mGpsInfo = new MapbarGpsInfo();

		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setCostAllowed(true);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// mInited is set only after nativeInit returns, so updateGPSInfo ignores fixes until then.
		nativeInit();
		mInited = true;
	}

	/**
	 * 功能： <br>
	 * 清理操作<br>
	 * Method: <br>
	 * #cleanup()<br>
	 * <br>
	 * void <br>
	 */
	static void cleanup() {
		if (mInited) {
			// Closes first, so listeners and the daemon are stopped before nativeCleanup runs.
			close();
			isNetworkLocationEnabled = false;
			mOldLocation = null;
			nativeCleanup();
			mInited = false;
		}
	}

	private static void sendMessageToMainThread() {
        // Only the message code is sent. The handler reads mGpsInfo when it runs, so each of
        // several pending messages sends the latest fix.
        mHandler.sendEmptyMessage(GPS_SUCCESS);
	}
	
 	private static Location getBetterLocation(Location nloc, Location bloc) {
		if (bloc == null) {
			return nloc;
		}
		boolean isSignificantlyNewer = nloc.getTime() - bloc.getTime() > TWO_MINUTES;
		boolean isSignificantlyOlder = nloc.getTime() - bloc.getTime() < -TWO_MINUTES;
		boolean isNewer = nloc.getTime() - bloc.getTime() > 0;
		if (isSignificantlyNewer) {
			return nloc;
		} else if (isSignificantlyOlder) {
			return bloc;
		}
		int accuracyDelta = (int) (nloc.getAccuracy() - bloc.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(nloc.getProvider(), bloc.getProvider());

		if (isMoreAccurate) {
			return nloc;
		} else if (isNewer && !isLessAccurate) {
			return nloc;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return nloc;
		}
		return bloc;
	}

	private static Location requestUpdatesFromProvider(String provider) {
		Location location = null;
		try {
	    	// The flags keep GPS and network from being registered twice. mapbargps is registered
	    	// on every call and shares the GPS flag.
	    	if (provider.equalsIgnoreCase(GPS_PROVIDER) && !mGPSIsRegistered) {
	    		mLocationManager.requestLocationUpdates(provider, GPS_DEFAULT_INTERVAL, MIN_DISTANCE_METERS, gpsListener);
	    		mGPSIsRegistered = true;
	    	} else if (provider.equalsIgnoreCase(NETWORK_PROVIDER) && !mNetworkIsRegistered) {
	    		mLocationManager.requestLocationUpdates(provider, GPS_DEFAULT_INTERVAL, MIN_DISTANCE_METERS, gpsListener);
	    		mNetworkIsRegistered = true;
	    	} else if (provider.equalsIgnoreCase(GPS_MAPBAR_PROVIDER)) {
	    		mLocationManager.requestLocationUpdates(provider, GPS_DEFAULT_INTERVAL, MIN_DISTANCE_METERS, gpsListener);
	    		mGPSIsRegistered = true;
	    	}
	    	 // Returns the provider's last known location, or null when there is none or any call
	    	 // above throws, since exceptions are swallowed.
	    	 location = mLocationManager.getLastKnownLocation(provider);
		} catch(Exception e) {

		}
		return location;
	}

	private final static LocationListener gpsListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Every fix from every registered provider goes through the same update path.
			updateGPSInfo(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (!provider.equalsIgnoreCase(GPS_PROVIDER) && !provider.equalsIgnoreCase(NETWORK_PROVIDER)
					&& !provider.equalsIgnoreCase(GPS_MAPBAR_PROVIDER)) {
				return;
	    	}
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			case LocationProvider.AVAILABLE:
				break;
			default:
				break;
			}

		}

		@Override
		public void onProviderEnabled(String provider) {
		
		}

		@Override
		public void onProviderDisabled(String provider) {
		
		}
	};

	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	static void useJNaviCoreImp(boolean flag) {
		mUseJNaviCoreImp = flag;
	}

	static void useGpsLog(boolean flag) {
		Logger.w(1, TAG, "It is only available in DEBUG mode!");
	}
	
	static boolean isUsingGpsLog() {
		return mUseGpsLog;
	}
	
	static void useExperienceAccuracy(boolean flag) {
		mUseExperienceAccuracy = flag;
	}
	
	static boolean isUsingExperienceAccuracy() {
		
		return mUseExperienceAccuracy;
	}

	final static private GpsStatus.Listener mStatusListener = new GpsStatus.Listener() {

 		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// The satellite list is re-read from the manager on each status event.
				updateSatelliteStatus(mLocationManager.getGpsStatus(null).getSatellites());
				break;
			}
		}
	};
}
