/*
 * Caches byte arrays per key on disk and keeps the 16 most recently used entries in memory. Each
 * file holds an 8-byte big-endian limit value before the data. Reads check memory first and fill
 * it from disk, and writes go to both. Every operation is synchronized on the instance, so the
 * memory map and the files change together. The stored limit is kept and returned but never
 * interpreted here.
 */
package com.ellaza.mapdal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File cache of one tag, kept in baseDir/.mbcache/tag. Each key is stored in a file named by its
 * MD5, holding the cache limit (8 bytes) followed by the data. Recently read entries are also
 * kept in memory.
 */
@Internal
final class DataCacheImp {
    private static final String TAG = "[DataCacheImp]";
    /** Entries kept in memory. */
    private static final int MEMORY_ENTRIES = 16;

    static class CacheData {
        long cacheLimit;
        byte[] data;
    }

    private final File mDir;
    /**
     * Access order plus removeEldestEntry make this an LRU of MEMORY_ENTRIES items: a 17th put
     * drops the entry read or written longest ago.
     */
    private final Map<String, CacheData> mMemory = new LinkedHashMap<String, CacheData>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheData> eldest) {
            return size() > MEMORY_ENTRIES;
        }
    };

    DataCacheImp(File baseDir, String tag) {
        mDir = new File(new File(baseDir, DataCacheEnvironment.getPrefix()), tag);
        mDir.mkdirs();
    }

    synchronized void saveFile(String key, byte[] data, long cacheLimit) throws Exception {
        // Recreates the directory in case it was removed after construction.
        mDir.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)));
        try {
            out.writeLong(cacheLimit);
            // writeLong puts 8 bytes first, which is why readers subtract 8 from the file length.
            out.write(data);
        } finally {
            out.close();
        }
        CacheData cacheData = new CacheData();
        cacheData.cacheLimit = cacheLimit;
        // The caller's array is stored by reference, so later changes to it show up in memory
        // hits.
        cacheData.data = data;
        mMemory.put(key, cacheData);
    }

    /**
     * Returns null when the key is not cached.
     */
    synchronized CacheData getContent(String key) throws Exception {
        CacheData cacheData = mMemory.get(key);
        if (cacheData != null) {
            // Memory hits return the same CacheData object every time, so callers share it.
            return cacheData;
        }
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            cacheData = new CacheData();
            cacheData.cacheLimit = in.readLong();
            // A file shorter than 8 bytes throws on readLong, and a file whose length changes
            // under the read throws here or in readFully.
            cacheData.data = new byte[(int) f.length() - 8];
            in.readFully(cacheData.data);
        } finally {
            in.close();
        }
        mMemory.put(key, cacheData);
        return cacheData;
    }

    synchronized void deleteFile(String key) {
        mMemory.remove(key);
        file(key).delete();
    }

    synchronized boolean contains(String key) {
        // True for an entry held in memory even if its file has since gone.
        return mMemory.containsKey(key) || file(key).isFile();
    }

    synchronized void deleteAllFiles() {
        // The files are deleted but the directory stays.
        mMemory.clear();
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Deletes the files last written more than maxAge seconds ago.
     */
    synchronized void deleteOldFiles(long maxAge) {
        // Memory entries carry no write time, so all of them are dropped, which keeps them from
        // outliving their files.
        mMemory.clear();
        // maxAge is in seconds: 3600 removes every file last written more than an hour ago.
        long oldest = System.currentTimeMillis() - maxAge * 1000;
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.lastModified() < oldest) {
                    f.delete();
                }
            }
        }
        Logger.d(TAG, "[deleteOldFiles] -> " + mDir);
    }

    /** Drops the entries kept in memory; the files stay. */
    synchronized void clear() {
        mMemory.clear();
    }

    /**
     * Turns a key into a file name: the lowercase hex MD5 of its UTF-8 bytes, or its hashCode if
     * hashing fails.
     */
    private File file(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return new File(mDir, sb.toString());
        } catch (Exception e) {
            return new File(mDir, String.valueOf(key.hashCode()));
        }
    }
}
