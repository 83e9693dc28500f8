/*
 * Streams accelerometer readings from the Android sensor service into native code. init gets the
 * sensor service through the context from NativeEnv, picks the default accelerometer and registers
 * one shared static listener at game rate. Each reading from that sensor goes to the native
 * callback as accuracy, timestamp and the three axis values. All state is static, and cleanup
 * unregisters the listener and clears the manager and sensor.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerManager {
	private final static String TAG = "[" + AccelerometerManager.class.getSimpleName() + "]";
	
	/**
	 * Mutable holder for one reading with the same five values the native callback receives; set
	 * overwrites all of them so one instance can be reused.
	 */
	public static class AccelerometerData {
		public int accuracy;
		public long timeStamp;
		public double x;
		public double y;
		public double z;
		
		public AccelerometerData() {}
		
		public AccelerometerData(int accuracy, long timeStamp, double x, double y, double z) {
			this.accuracy = accuracy;
			this.timeStamp = timeStamp;
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		public void set(int accuracy, long timeStamp, double x, double y, double z) {
			this.accuracy = accuracy;
			this.timeStamp = timeStamp;
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AccelerometerData [");
			builder.append("accuracy=").append(accuracy).append(", ");
			builder.append("timeStamp=").append(timeStamp).append(", ");
			builder.append("x=").append(x).append(", ");
			builder.append("y=").append(y).append(", ");
			builder.append("z=").append(z);
			builder.append("]");
			return builder.toString();
		}
	}
	
	private static SensorManager mSensorManager = null;
	private static Sensor mSensor = null;
	
	private native static void nativeCallback(int accuracy, long timeStamp, double x, double y, double z);
	
	
	private static SensorEventListener mSensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// Compares by identity with the sensor chosen in init, so events from any other sensor
			// are dropped.
			if (event.sensor == mSensor) {
				// values[0..2] are acceleration along the device x, y and z axes in m/s², and the
				// timestamp is the event's nanosecond clock.
				nativeCallback(event.accuracy, event.timestamp, event.values[0], event.values[1], event.values[2]);
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	private static void init() {
		mSensorManager = (SensorManager) NativeEnv.getContext().getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	private static void cleanup() {
		// Makes cleanup a no-op when init never ran or cleanup already ran.
		if (mSensorManager == null) {
			return;
		}
		mSensorManager.unregisterListener(mSensorEventListener);
		
		mSensorManager = null;
		mSensor = null;
	}
}
