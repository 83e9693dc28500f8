/*
 * Gives the root of the primary shared external storage through a single static call to
 * Environment.
 */
package com.ellaza.android.activity.recognition;

import android.os.Environment;

import java.io.File;

/** Access to the external storage. */
public final class ExternalStorage {
    /** Returns the root directory of the external storage. */
    public static File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
