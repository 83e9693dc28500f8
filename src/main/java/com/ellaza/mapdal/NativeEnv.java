/*
 * Holds the SDK's process-wide state: the context, the data root and the main thread's id, all
 * guarded by SyncObject. init records this state once and then starts WGet, BatteryStatusWatcher,
 * GPSManager and TTSManager in that order. cleanup stops them in reverse order and then clears the
 * state. Other SDK classes call isInited and enforceMainThread before they reach native code, as
 * WorldManager.init does.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;

/**
 * The SDK's environment. An app that uses the SDK calls init once on its main thread before any
 * other SDK class, and cleanup when it is done.
 */
public final class NativeEnv {
    private static final String TAG = "[NativeEnv]";

    /** Serialises native calls made from different threads. */
    public static final Object SyncObject = new Object();

    /**
     * volatile, so isInited and the first check in cleanup see the latest value without taking
     * SyncObject.
     */
    private static volatile boolean mInited = false;
    private static Context mContext = null;
    private static String mRootDirectory = "";
    /**
     * Stays -1 until init runs, and cleanup does not reset it.
     */
    private static long mMainThreadId = -1;

    private NativeEnv() {
    }

    /**
     * Initialises the SDK on the calling (main) thread and starts the parts that serve the engine:
     * downloads, battery state, GPS and speech. Repeated calls do nothing.
     * @param context the application's context
     * @param rootDirectory the directory that holds the SDK's data
     */
    public static void init(Context context, String rootDirectory) {
        synchronized (SyncObject) {
            if (mInited) {
                Logger.d(TAG, "[init] -> already inited");
                return;
            }
            // Prefers the application context, which lasts as long as the process; when that is
            // null it keeps the context it was given.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A null root is stored as "", which keeps getRootDirectory from returning null.
            mRootDirectory = rootDirectory == null ? "" : rootDirectory;
            mMainThreadId = Looper.getMainLooper().getThread().getId();
            // The flag is set inside the lock before any part below starts, so a second init
            // running at the same time returns early instead of starting the parts twice.
            mInited = true;
        }
        WGet.init(mContext);
        BatteryStatusWatcher.getInstance().init(mContext);
        GPSManager.init((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
        TTSManager.init((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE), AudioManager.STREAM_MUSIC);
        Logger.i(TAG, "[init] -> root " + mRootDirectory);
    }

    /** Stops what init started. */
    public static void cleanup() {
        if (!mInited) {
            Logger.d(TAG, "[cleanup] -> Uninitialized!");
            return;
        }
        // Stops the parts in the reverse of init's order while mContext is still set, and only
        // then clears the shared state.
        TTSManager.cleanup();
        GPSManager.cleanup();
        BatteryStatusWatcher.getInstance().cleanup();
        WGet.cleanup();
        synchronized (SyncObject) {
            mInited = false;
            mContext = null;
            mRootDirectory = "";
        }
    }

    public static boolean isInited() {
        return mInited;
    }

    /** Throws IllegalStateException when called off the main thread. */
    public static void enforceMainThread() {
        // Compares Looper objects, so a thread that has no Looper at all also throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("This method must be called on the main thread");
        }
    }

    public static Context getContext() {
        return mContext;
    }

    public static long getMainThreadId() {
        return mMainThreadId;
    }

    /** Never null: "" while unset. */
    public static String getRootDirectory() {
        return mRootDirectory;
    }
}
