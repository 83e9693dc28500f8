/*
 * Stores HTTP response bytes as files named by the MD5 of their key, and evicts the least recently
 * used files once the total passes 8 MB. Two independent static instances exist, each with its own
 * directory, size count and limit. The in-memory map from file name to size is the index, and a
 * file missing from it is never read. Its access order decides eviction; it is seeded from file
 * modification times at start-up and refreshed by reads. All public operations are synchronized on
 * the instance.
 */
package com.ellaza.android.net.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP返回数据的文件缓存。每个键以其MD5值为文件名存放在给定目录下，
 * 总大小超过上限时先删除最久未使用的文件（LRU）。
 */
public class HttpDataCache {
    /** 缓存总大小上限（字节） */
    private static final long MAX_SIZE = 8 * 1024 * 1024;

    /** 临时数据 */
    private static HttpDataCache mInstance;
    /** 一个月内的数据 */
    private static HttpDataCache mInstance_m;

    private final File mDir;
    /** 文件名 -> 大小，按使用顺序排列，最久未使用的在前 */
    private final LinkedHashMap<String, Long> mFiles = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private long mSize = 0;

    private HttpDataCache(File dir) {
        mDir = dir;
        // Creates the directory if needed; a directory that cannot be listed leaves the cache
        // empty.
        mDir.mkdirs();
        File[] files = mDir.listFiles();
        if (files != null) {
            // Sorting oldest first by modification time rebuilds the LRU order across restarts,
            // since loadData stamps each file it reads with the current time.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : files) {
                mFiles.put(f.getName(), f.length());
                mSize += f.length();
            }
        }
    }

    /**
     * Asking for a different directory replaces the shared instance, and the old one is simply
     * dropped.
     */
    public static synchronized HttpDataCache getInstance(File dir) {
        if (mInstance == null || !mInstance.mDir.equals(dir)) {
            mInstance = new HttpDataCache(dir);
        }
        return mInstance;
    }

    public static synchronized HttpDataCache getInstance_m(File dir) {
        if (mInstance_m == null || !mInstance_m.mDir.equals(dir)) {
            mInstance_m = new HttpDataCache(dir);
        }
        return mInstance_m;
    }

    /**
     * @return 缓存的byte[]，没有时返回null
     */
    public synchronized Object loadData(String key) {
        String name = hash(key);
        // get on the access-ordered map also moves the entry to the most recent end.
        if (mFiles.get(name) == null) {
            return null;
        }
        File f = new File(mDir, name);
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            // Touching the file keeps its recency for the sort at the next start-up.
            f.setLastModified(System.currentTimeMillis());
            return baos.toByteArray();
        } catch (Exception e) {
            // A file that cannot be read is removed from the index and from disk, so the next call
            // is a plain miss.
            remove(name);
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public synchronized void saveData(String key, byte[] data) {
        if (key == null || data == null) {
            return;
        }
        String name = hash(key);
        // Removing first keeps mSize right when a key is overwritten: saving 3 KB over 5 KB leaves
        // the total 2 KB lower, not 3 KB higher.
        remove(name);
        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(mDir, name));
            os.write(data);
            // The index and size change only after the write has succeeded.
            mFiles.put(name, (long) data.length);
            mSize += data.length;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
        // 超过上限时删除最久未使用的文件
        Iterator<Map.Entry<String, Long>> it = mFiles.entrySet().iterator();
        // Eviction starts at the least recently used entry; a single item over 8 MB empties the
        // whole cache, itself included, because the newest entry comes last.
        while (mSize > MAX_SIZE && it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            new File(mDir, e.getKey()).delete();
            mSize -= e.getValue();
            it.remove();
        }
    }

    /**
     * Deleting a file that is not there does nothing; the size changes only for indexed names.
     */
    private void remove(String name) {
        Long size = mFiles.remove(name);
        if (size != null) {
            mSize -= size;
        }
        new File(mDir, name).delete();
    }

    private static String hash(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                // Masking with 0xff makes a negative byte print as exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the key's hashCode becomes the file name.
            return String.valueOf(key.hashCode());
        }
    }
}
