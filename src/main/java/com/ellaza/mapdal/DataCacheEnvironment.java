/*
 * Resolves the directory and storage state that the data cache uses. Values set through the
 * setters take precedence over NativeEnv's root directory, which in turn takes precedence over the
 * platform Environment. getCacheRoot appends ".mbcache" to the resolved directory.
 */
package com.ellaza.mapdal;

import android.os.Environment;

import java.io.File;

@Internal
public final class DataCacheEnvironment extends Environment {
    private static String mStatus = null;
    private static String mRootDirectory = null;
    private static final String mPrefix = ".mbcache";
    private static final String TAG = "[DataCacheEnvironment]";
    
    public static File getExternalStorageDirectory() {
        Logger.i(1, TAG, "[getExternalStorageDirectory]");
        // Lookup order: the value from setExternalStorageDirectory, then NativeEnv's root, then
        // the device's external storage when that root is empty.
        if (mRootDirectory == null) {
            String root = NativeEnv.getRootDirectory();
            if (root.equals("")) 
                return Environment.getExternalStorageDirectory().getAbsoluteFile();
            else 
                return new File(root);
                        
        } else {
            return new File(mRootDirectory);
        }
    }
    
    public static String getExternalStorageState() {
        Logger.i(1, TAG, "[getExternalStorageState]");
        // A state set through setExternalStorageState wins outright, even over the checks on the
        // directory below.
        if (mStatus == null) {
            // The same directory as getExternalStorageDirectory: the override, else the native root.
            String root = mRootDirectory != null ? mRootDirectory : NativeEnv.getRootDirectory();
            if (root.equals(""))
                return Environment.getExternalStorageState();
            else {
                File rootDir = new File(root);
                // The results equal Environment.MEDIA_MOUNTED, MEDIA_MOUNTED_READ_ONLY and
                // MEDIA_UNMOUNTED, so DataCache.init uses external storage only when the root is
                // writable.
                if (rootDir.canWrite())
                    return "mounted";
                else if (rootDir.canRead())
                    return "mounted_ro";
                else 
                    return "unmounted";
            }
        } else {
            return mStatus;
        }
    }
    
    /**
     * Passing null clears the override, so the state is worked out from the directory again.
     */
    public static void setExternalStorageState(String state) {
        Logger.i(1, TAG, "[setExternalStorageState] -> state = " + state);
        mStatus = state;
    }
    
    public static void setExternalStorageDirectory(String rootDir) {
        Logger.i(1, TAG, "[setExternalStorageDirectory] -> rootDir = " + rootDir);
        mRootDirectory = rootDir;
    }
    
    public static String getPrefix() {
        Logger.i(1, TAG, "[getPrefix] -> prefix = " + mPrefix);
        return mPrefix;
    }
    
    public static String getCacheRoot() {
        // For example, a root of /sdcard gives /sdcard/.mbcache.
        String cacheRoot = getExternalStorageDirectory().getAbsolutePath() + "/" + mPrefix;
        Logger.i(1, TAG, "[getCacheRoot] -> cacheRoot = " + cacheRoot);
        return cacheRoot;
    }
}
