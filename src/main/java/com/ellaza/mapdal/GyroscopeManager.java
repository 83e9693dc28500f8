/*
 * Passes gyroscope samples and mounting parameters to the native engine. onDataChanged forwards a
 * GyroscopeData directly when it is called off the main thread. On the main thread it starts a
 * worker thread with its own Looper the first time and posts the sample there, where the Handler
 * makes the same native call, so the main thread does not enter native code for samples. The
 * static flag mInited gates onDataChanged, while setInfomation calls native at once with no
 * gating. cleanup stops the worker by posting an exit message and joining it.
 */
package com.ellaza.mapdal;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 陀螺仪数据设置类。该类会启动后台线程(DaemonThread)处理数据。
 */
public class GyroscopeManager {
    /** 类行为日志标识 */
    private static final String TAG = "[GyroscopeManager]";

    /**
     * Lock used only by startDaemonThread, so two callers cannot both see a null thread and start
     * two workers.
     */
    private static final Object SYNC = new Object();
    /**
     * Worker thread; null until the first main-thread sample and again after cleanup has joined
     * it.
     */
    private static Thread mDaemonThread = null;
    /**
     * Assigned inside the worker's run, so it is still null for a short time after the thread
     * starts.
     */
    private static Handler mHandler = null;

    /**
     * Message codes for the worker's Handler: an update carries a GyroscopeData in obj, exit
     * carries nothing and stops the Looper.
     */
    private static final int MESSAGE_UPDATE = 0;
    private static final int MESSAGE_EXIT = 1;

    /**
     * 陀螺仪数据，被引擎侧用于DR推算
     */
    public static class GyroscopeData {
        /** 前后进方向信号。为true表示车辆向前行驶，为false表示车辆向后行驶 */
        public boolean dirSwitch;
        /** 差分时间。单位：毫秒 */
        public int deltaTime;
        /** 陀螺仪的温度 */
        public int temperature;
        /** 车辆当前的速度。单位：km/h */
        public double speed;
        /** 陀螺仪坐标X输出。单位：度/秒 */
        public double gyroOutX;
        /** 陀螺仪坐标Y输出。单位：度/秒 */
        public double gyroOutY;
        /** 陀螺仪坐标Z输出。单位：度/秒 */
        public double gyroOutZ;

        public GyroscopeData(boolean dirSwitch, int deltaTime, int temperature, double speed, double gyroOutX, double gyroOutY, double gyroOutZ) {
            this.dirSwitch = dirSwitch;
            this.deltaTime = deltaTime;
            this.temperature = temperature;
            this.speed = speed;
            this.gyroOutX = gyroOutX;
            this.gyroOutY = gyroOutY;
            this.gyroOutZ = gyroOutZ;
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("GyroscopeData [dirSwitch=").append(dirSwitch).append(", deltaTime=").append(deltaTime).append(", temperature=").append(temperature).append(", speed=")
                    .append(speed).append(", gyroOutX=").append(gyroOutX).append(", gyroOutY=").append(gyroOutY).append(", gyroOutZ=").append(gyroOutZ).append("]");
            return builder.toString();
        }
    }

    /**
     * 陀螺仪参数信息
     */
    public static class GyroscopeInformation {
        /** 陀螺仪标准安装方向与车体安装方向的角度差(角度) */
        public int installDegree;
        /** 陀螺仪的标准采样时间。单位为毫秒 */
        public double reckonTime;
        /** DR推算算法是否沿着GPS方向 */
        boolean reckonAlongGpsDirection;

        public GyroscopeInformation(int installDegree, double reckonTime, boolean reckonAlongGpsDirection) {
            this.installDegree = installDegree;
            this.reckonTime = reckonTime;
            this.reckonAlongGpsDirection = reckonAlongGpsDirection;
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("GyroscopeInformation [installDegree=").append(installDegree).append(", reckonTime=").append(reckonTime).append(", reckonAlongGpsDirection=")
                    .append(reckonAlongGpsDirection).append("]");
            return builder.toString();
        }
    }

    /**
     * Receives the seven sample fields in the same order as the GyroscopeData constructor; both
     * the direct path and the worker call it.
     */
    private static native void nativeCallback(boolean dirSwitch, int deltaTime, int temperature, double speed, double gyroOutX, double gyroOutY, double gyroOutZ);

    private static native void nativeSetInfomation(int installDegree, double reckonTime, boolean reckonAlongGpsDirection);

    /**
     * volatile because whichever thread calls onDataChanged reads it, while init and cleanup write
     * it.
     */
    private static volatile boolean mInited = false;

    /**
     * 初始化
     */
    private static void init() {
        if (!mInited) {
            mInited = true;
        }
    }

    /**
     * 资源释放
     */
    private static void cleanup() {
        // Clearing the flag first makes new onDataChanged calls return early before the worker is
        // stopped.
        if (mInited) {
            mInited = false;

            if (mHandler != null) {
                // The exit message is queued behind any pending updates, so those are still passed
                // to native before the Looper quits.
                mHandler.sendEmptyMessage(MESSAGE_EXIT);
            }
            
            if (mDaemonThread != null) {
                try {
                    // Blocks the caller until the worker's loop returns; if interrupted, the stack
                    // trace is printed and the reference is still cleared.
                    mDaemonThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mDaemonThread = null;
            }
        }
    }

    /**
     * 启动后台线程
     */
    private static void startDaemonThread() {
        synchronized (SYNC) {
            // Checked again under the lock because onDataChanged tests mDaemonThread without it.
            if (mDaemonThread == null) {
                mDaemonThread = new DaemonThread();
                mDaemonThread.start();
            }
        }

    }
    
    /**
     * 当陀螺仪的数据发生改变时，应调用此方法将数据通知给引擎。
     * 在主线程调用时，数据经由后台线程转发给引擎。
     * 
     * @param data
     *            数据对象，数据结构详细查看类GyroscopeData
     */
    public static void onDataChanged(GyroscopeData data) {
        // Samples are dropped without notice until init has run.
        if (!mInited) {
            return;
        }
        
        // A thread other than the one NativeEnv reports as main makes the native call itself, on
        // that same thread.
        if (Thread.currentThread().getId() != NativeEnv.getMainThreadId()) {
            nativeCallback(data.dirSwitch, data.deltaTime, data.temperature, data.speed, data.gyroOutX, data.gyroOutY, data.gyroOutZ);
        } else {
            if (mDaemonThread == null) {
                startDaemonThread();
            }

            // The worker assigns mHandler after it starts, so a sample arriving before that is not
            // posted.
            if (mHandler != null) {
                Message message = mHandler.obtainMessage();
                message.what = MESSAGE_UPDATE;
                // The object itself is queued, not a copy, so changing its fields before the
                // worker handles it changes what native receives.
                message.obj = data;
                mHandler.sendMessage(message);
            }
        }
    }

    /** 
     * 设置陀螺仪的数据信息
     * @param information
     *          陀螺仪数据信息，数据结构详细查看类GyroscopeInformation
     */
    public static void setInfomation(GyroscopeInformation information) {
        // A null argument is ignored; otherwise the values go straight to native on the calling
        // thread.
        if (information != null) {
            nativeSetInfomation(information.installDegree, information.reckonTime, information.reckonAlongGpsDirection);
        }
    }

    private static class DaemonThread extends Thread {
        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            // prepare must run before the Handler is built, because the no-argument Handler binds
            // to the current thread's Looper and fails without one.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MESSAGE_UPDATE:
                        GyroscopeData data = (GyroscopeData) msg.obj;
                        // Runs on the worker thread, in the order in which the main thread posted
                        // the samples.
                        nativeCallback(data.dirSwitch, data.deltaTime, data.temperature, data.speed, data.gyroOutX, data.gyroOutY, data.gyroOutZ);
                        break;
                    case MESSAGE_EXIT:
                        // quit discards messages still queued behind this one and lets Looper.loop
                        // below return, which ends run.
                        Looper.myLooper().quit();
                        break;
                    }
                }
            };

            // Blocks and handles messages until the exit case calls quit.
            Looper.loop();
        }
    }
}
