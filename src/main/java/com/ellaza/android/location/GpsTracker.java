/*
 * Wraps the platform LocationManager as a process-wide singleton that listens to the GPS provider
 * and relays its callbacks to one optional client LocationListener. start registers this object
 * for updates every minTime milliseconds and sets the active flag, while stop unregisters it and
 * clears the flag. Every callback is dropped while the tracker is inactive, and the provider and
 * status callbacks are also dropped when no listener is set. Location fixes are rewritten through
 * CoordinateConverter.wgs84ToGcj02 before forwarding unless coordSystem has been changed from its
 * initial value.
 */
package com.ellaza.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

/**
 * gps方式进行定位
 */
public final class GpsTracker implements LocationListener {
    
  /**
   * The single downstream receiver, replaced by setListener and cleared by clearListener; this
   * object itself stays the one registered with LocationManager.
   */
  private LocationListener listener = null;
  private LocationManager locationManager;
  private Context context;

  private boolean active;
  private static GpsTracker instance;
  /**
   * Read only inside start, so a value passed to setMinTime takes effect on the next start.
   */
  private long minTime = 1000; //每秒收取一次定位
  long timeout = 20000; //超时时间
  /**
   * Compared in onLocationChanged: while it holds this initial value, fixes are converted with
   * wgs84ToGcj02.
   */
  private String coordSystem = "";   //记录GPS从第三方获取数据坐标系
  
  
  private GpsTracker(Context ctx) {
    context = ctx;
    locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * 获得对象
   * 
   * @param appContext
   * @return
   */
  public static GpsTracker getInstance(Context appContext) {
    // Created on the first call; later calls return the same instance and ignore their context
    // argument.
    if (instance == null) {
      instance = new GpsTracker(appContext);
    }

    return instance;
  }

  /**
   * 设置超时时间
   * 
   * @param timeout
   */
  public final void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public final long getTimeout() {
    return timeout;
  }

  public final synchronized boolean start() {
    if(Log2.enabled) {
        List<String> allProvider = locationManager.getAllProviders();
        if (allProvider != null && !allProvider.isEmpty()) {
            String str = Arrays.toString(allProvider.toArray());
            Log2.debug("allProvider=" + str);
        }
    }
    // Removing any earlier registration first keeps repeated start calls from registering this
    // listener twice.
    locationManager.removeUpdates(this);
    // Set before requesting updates so that callbacks arriving right after registration are not
    // discarded. Any exception from the request resets it to false, and start then returns false.
    active = true;
    String provider = LocationManager.GPS_PROVIDER;
    try {
        if(Log2.enabled) {
            Log2.debug(minTime + "");
        }
        locationManager.requestLocationUpdates(provider, minTime, 0, this);
        if(Log2.enabled) {
            Log2.debug("Request updates from " + provider);
        }
      } catch (SecurityException ex) {
        if(Log2.enabled) {
            Log2.debug("Couldn't get provider " + provider + ": " + ex.getMessage());
        }
        active = false;
      } catch (IllegalArgumentException ex) {
        if(Log2.enabled) {
            Log2.debug("Couldn't get provider " + provider + ": " + ex.getMessage());
        }
        active = false;
      } catch (Exception ex) {
        if(Log2.enabled) {
            Log2.debug("Couldn't get provider " + provider + ": " + ex.getMessage());
        }
        active = false;
      }
      
      if (!active) {
        if(Log2.enabled) {
            Log2.debug("None of the desired Location Providers are available");
        }
      }
      
      return active;
  }

  /**
   * 停止GPS
   */
  public final synchronized void stop() {
	  // Clearing active also makes any callback still delivered after unregistering return early.
	  locationManager.removeUpdates(this);
    active = false;
  }
  
  /**
   * 设置监听
   * @param listener
   */
  public final void setListener(LocationListener listener) {
    this.listener = listener;
  }
  
  /**
   * 清除监听
   */
  public final void clearListener() {
      listener = null;
  }

  //--------------------以下是实现监听GPS接口函数-------------------------
  /**
   * 位置改变
   */
  @Override
  public final void onLocationChanged(Location location) {
    // Ignores fixes while stopped, and ignores null locations.
    if (!active || location == null) {
      return;
    }
    if(Log2.enabled) {
        Log2.debug("");
    }
    SystemClock.elapsedRealtime();
    if (listener != null) {
        // The passed Location is modified in place. The converter takes and returns {longitude,
        // latitude}, so index 1 becomes the latitude and index 0 the longitude.
        if ("".equals(coordSystem)) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
             double [] lonLat = CoordinateConverter.wgs84ToGcj02(new double[] {lon, lat});
            location.setLatitude(lonLat[1]);
            location.setLongitude(lonLat[0]);
        }
        listener.onLocationChanged(location);
    }
  }

  /**
   * Provider 不可用时通知
   */
  @Override
  public final void onProviderDisabled(String provider) {
    if (!active || listener == null) {
      return;
    }

    listener.onProviderDisabled(provider);
  }

  /**
   * Provider 可以用
   */
  @Override
  public final void onProviderEnabled(String provider) {
    if (!active || listener == null) {
      return;
    }

    listener.onProviderEnabled(provider);
  }
  
  /**
   * 状态改变时
   */
  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras) {
    if (!active || listener == null) {
      return;
    }

    // Only the three LocationProvider status constants are forwarded; any other status value is
    // dropped.
    switch (status) {
    case LocationProvider.OUT_OF_SERVICE:
      listener.onStatusChanged(provider, status, extras);
      break;
    case LocationProvider.TEMPORARILY_UNAVAILABLE:
      listener.onStatusChanged(provider, status, extras);
      break;
    case LocationProvider.AVAILABLE:
      listener.onStatusChanged(provider, status, extras);
      break;
      
    }
  }

  //--------------------GPS监听接口函数结束-------------------------
  
  /**
   * 设置时间
   * @param time GPS监听的最短时间间隔
   */
  public final void setMinTime(long time) {
      minTime = time;
  }
  /**
   * 设置GPS获取数据坐标系
   * @param system
   */
  public final void setCoordSystem(String system) {
      coordSystem = system;
  }
  
  
}
