/*
 * Wraps the engine's native load and release of world data in a singleton whose state is one
 * static flag. init needs the main thread and an initialized NativeEnv, calls nativeInit only
 * once, and later calls only log. cleanup calls nativeCleanup only while the data is loaded, and
 * clears the flag first.
 */
package com.ellaza.mapdal;

/**
 * Loads and releases the engine's world (map) data that searches run on.<br/>
 */
public class WorldManager {
    private static final String TAG = "[WorldManager]";

    /**
     * Static, so every reference to the singleton shares this one state.
     */
    private static boolean mInited = false;

    private static native void nativeInit();

    private static native void nativeCleanup();

    /**
     * The JVM's class initialisation creates the instance exactly once, on the first call to
     * getInstance.
     */
    private static class SingletonHolder {
        public final static WorldManager instance = new WorldManager();
    }

    private WorldManager() {
    }

    public static WorldManager getInstance() {
        return SingletonHolder.instance;
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * Loads the world data. Must run on the main thread after NativeEnv is initialized.<br/>
     * @throws Exception if NativeEnv is not initialized.
     */
    public void init() throws Exception {
        NativeEnv.enforceMainThread();
        if (!NativeEnv.isInited()) {
            throw new InitializationException("NativeEnv is not initialized, so that WorldManager cann't be initialized!");
        }
        if (!mInited) {
            nativeInit();
            mInited = true;
        } else {
            Logger.e(TAG, "WorldManager has been initialized somewhere!");
        }
    }

    /**
     * Releases the world data. Must run on the main thread.<br/>
     */
    public void cleanup() {
        if (mInited) {
            // The thread check runs only while the data is loaded, so calling cleanup when nothing
            // is loaded just logs, on any thread.
            NativeEnv.enforceMainThread();
            mInited = false;
            nativeCleanup();
        } else {
            Logger.e(TAG, "[cleanup] -> Uninitialized!");
        }
    }
}
