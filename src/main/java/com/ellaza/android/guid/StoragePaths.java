/*
 * Works out where the .guid directory lives: under the root of the device's shared storage, or
 * under the root of a mounted removable card. Both methods return absolute path strings, or null
 * when no such storage is found, and neither creates the directory.
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 保存guid.cache的目录
 */
public final class StoragePaths {

    /** Directory under a storage root that holds guid.cache, shared by every app on the device. */
    private static final String DIR = ".guid";

    /**
     * 内置存储卡（设备的共享存储）上的目录
     * 
     * @param context
     */
    public static String getInternalPath(Context context) {
        // The context is not used; the result depends only on the primary storage root.
        File root = Environment.getExternalStorageDirectory();
        if (root == null) {
            return null;
        }
        return new File(root, DIR).getAbsolutePath();
    }

    /**
     * 外置（可移除）存储卡上的目录，没有外置卡时返回null
     * 
     * @param context
     */
    public static String getExternalPath(Context context) {
        File[] dirs;
        try {
            // Any exception from the lookup is treated as having no removable card.
            dirs = context.getExternalFilesDirs(null);
        } catch (Exception e) {
            return null;
        }
        if (dirs == null) {
            return null;
        }
        // The first entry is the shared storage; a removable card comes after it.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            // Entries can be null for storage that is not available right now; unmounted or
            // non-removable entries are skipped as well.
            if (dir == null || !Environment.isExternalStorageRemovable(dir)
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            // App files sit in <card>/Android/data/<package>/files; the GUID goes to the card root.
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            // For /storage/XXXX/Android/data/pkg/files the cut gives /storage/XXXX, so the result
            // is /storage/XXXX/.guid; a path without the marker is used whole.
            String root = end > 0 ? path.substring(0, end) : path;
            // The first removable, mounted card found wins.
            return new File(root, DIR).getAbsolutePath();
        }
        return null;
    }
}
