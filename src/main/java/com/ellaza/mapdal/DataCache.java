/*
 * Provides a static, file-backed cache that groups entries by tag, with one DataCacheImp per tag
 * held in a concurrent map. init rebuilds that map from the tag directories already present under
 * the cache root. put creates tags on demand, and get drops entries whose limit has passed.
 * destroyOldCache sweeps old files on a background thread and marks the cache unavailable while
 * the sweep runs.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ConcurrentHashMap;

@Internal
public final class DataCache {
    /**
     * Null before init and after cleanup; in put, remove, get, contains and destroy the resulting
     * exception is caught and the failure value is returned.
     */
    private static ConcurrentHashMap<String, DataCacheImp> mDataCacheMap = null;
    public static Object SynObject = new Object();
    /**
     * Volatile because the background sweep writes it while caller threads read it.
     */
    private static volatile boolean mCaccheAvailable = true;
    private static final String TAG = "[DataCache]";
    /**
     * Age in seconds passed to deleteOldFiles by the sweep.
     */
    private static final long CACHE_LIMIT = 604800l; // 7*24*60*60
    
    public static void init(Context context) {
        Logger.i(1, "[DataCache]", "[init] -> begin");
        
        // Each init starts with a fresh map, discarding any tags registered earlier.
        mDataCacheMap = new ConcurrentHashMap<String, DataCacheImp>();
        File rootDir = new File(DataCacheEnvironment.getCacheRoot());
        // A new root has no tag directories, so tags only appear later through put.
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        } else {
            File[] cacheTagFiles = rootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if(cacheTagFiles != null) {
                for (int i = 0; i < cacheTagFiles.length; i++) {
                    String cacheTag = cacheTagFiles[i].getName();
                    // Each existing tag is placed on external storage when its state is "mounted",
                    // otherwise under the app's own cache directory.
                    if (DataCacheEnvironment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        mDataCacheMap.put(cacheTag, new DataCacheImp(DataCacheEnvironment.getExternalStorageDirectory(), cacheTag));
                    } else {
                        mDataCacheMap.put(cacheTag, new DataCacheImp(context.getCacheDir(), cacheTag));
                    }
                    Logger.d(TAG, "Cache TAG[" + i + "]: " + cacheTag);
                }
            }
        }
        Logger.i(1, "[DataCache]", "[init] -> end");
    }
    
    public static void cleanup() {
        Logger.i(1, TAG, "[cleanup] -> begin");
        try {
            for (DataCacheImp value : mDataCacheMap.values()) {
                value.clear();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        mDataCacheMap.clear();
        mDataCacheMap = null;
        Logger.i(1, "[DataCache]", "[cleanup] -> end");
    }
    
    public static boolean put(String tag, String key, byte[] content, long cacheLimit) {
        boolean result = false;
        if (!isCacheAvailable()) {
            Logger.i(TAG, "[put] -> key = " + key + ", cahche is not available");
            return result;
        }
        try {
            DataCacheImp dataCacheImp = mDataCacheMap.get(tag);
            if (dataCacheImp == null) {
                // New tags are always placed on the external storage directory, whatever the
                // storage state.
                DataCacheImp newDataCacheImp = new DataCacheImp(DataCacheEnvironment.getExternalStorageDirectory(), tag);
                // If two threads add the same tag at once, putIfAbsent keeps the first instance
                // and returns it, and the losing thread uses that one.
                dataCacheImp = mDataCacheMap.putIfAbsent(tag, newDataCacheImp);
                if (dataCacheImp == null) {
                    dataCacheImp = newDataCacheImp;
                }
            }
            dataCacheImp.saveFile(key, content, cacheLimit);
            result = true;
            Logger.d(TAG, "Write to cache: key = " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean remove(String tag, String key) {
        boolean result = false;
        try {
            DataCacheImp dataCacheImp = mDataCacheMap.get(tag);
            if (dataCacheImp != null) {
                dataCacheImp.deleteFile(key);
            } else {
                Logger.w(TAG, "The TAG isn't existent! tag = " + tag);
            }
            // A missing tag still counts as success, since there is nothing to remove.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.i(1, "[DataCache]", "[remove] -> tag = " + tag + ", key = " + key + ", result = " + result);
        return result;
    }
    
    public static byte[] get(String tag, String key) {
        DataCacheImp.CacheData cacheData = null;
        Logger.i(1, "[DataCache]", "[get] -> tag = " + tag + ", key = " + key);
        if (!isCacheAvailable()) {
            Logger.i(TAG, "[get] -> key = " + key + ", cahche is not available");
            return null;
        }
        try {
            DataCacheImp dataCacheImp = mDataCacheMap.get(tag);
            if (dataCacheImp != null) {
                cacheData = dataCacheImp.getContent(key);
                if (cacheData != null) {
                    // Expiry is in whole seconds: with cacheLimit 1000 and a current time of 1001
                    // the file is deleted and null returned, while a cacheLimit equal to the
                    // current time is still served.
                    long curTime = System.currentTimeMillis()/1000;
                    if (cacheData.cacheLimit < curTime) {
                        dataCacheImp.deleteFile(key);
                        cacheData = null;
                    }
                }
            } else {
                Logger.w(TAG, "The TAG isn't existent! tag = " + tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (cacheData == null ? null : cacheData.data);
    }
    
    public static boolean contains(String tag, String key) {
        if (!isCacheAvailable()) {
            Logger.i(TAG, "[contains] -> key = " + key + ", cahche is not available");
            return false;
        }
        try {
            DataCacheImp dataCacheImp = mDataCacheMap.get(tag);
            if (dataCacheImp != null) {
                // Does not check expiry, so it can report true for an entry that get would delete
                // and return as null.
                return dataCacheImp.contains(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Deletes the files of every tag but keeps the map, so the tags stay usable afterwards, unlike
     * cleanup.
     */
    public static void destroy() {
        Logger.i(1, "[DataCache]", "[destroy]");
        try {
            for (DataCacheImp value : mDataCacheMap.values()) {
                value.deleteAllFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void destroyOldCache() {
        Logger.i(1, "[DataCache]", "[destroyOldCache]");
        // Runs on its own thread. During the sweep put, get and contains report the cache as
        // unavailable; remove and destroy do not check availability. The cache is available
        // again after the sweep, even when it fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the field once, so a cleanup that nulls it during the sweep cannot break
                // the null check or the loop.
                ConcurrentHashMap<String, DataCacheImp> map = mDataCacheMap;
                if (map != null) {
                    setCacheAvaible(false);
                    try {
                        for (DataCacheImp value : map.values()) {
                            value.deleteOldFiles(CACHE_LIMIT);
                        }
                    } finally {
                        setCacheAvaible(true);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Same as destroy but limited to one tag; an unknown tag is only logged.
     */
    public static void destroy(String tag) {
        Logger.i(1, "[DataCache]", "[destroy] -> tag = " + tag);
        try {
            DataCacheImp dataCacheImp = mDataCacheMap.get(tag);
            if (dataCacheImp != null) {
                dataCacheImp.deleteAllFiles();
            } else {
                Logger.w(TAG, "The TAG isn't existent! tag = " + tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void setCacheAvaible(boolean avaible) {
        mCaccheAvailable = avaible;
    }
    
    private static boolean isCacheAvailable() {
        return mCaccheAvailable;
    }
}
