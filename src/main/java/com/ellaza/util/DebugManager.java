/*
 * When bDebug is true, println joins a tag and content and passes them to appendLog. appendLog
 * adds one timestamped line to a file under a two-level directory tree in external storage. The
 * directory names, file suffix, charset and both date patterns come from a string table that the
 * static initializer builds by running decode on each entry. All state is static, and appendLog is
 * synchronized, so concurrent writers take turns, which also serializes use of the shared
 * SimpleDateFormat objects, which are not thread-safe.
 */
package com.ellaza.util;

import com.ellaza.android.activity.recognition.ExternalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class DebugManager {
    
    /**
     * The static initializer sets this to false, so nothing is written until a caller sets it to
     * true.
     */
    public static boolean bDebug;

    private static SimpleDateFormat fileDateFormat;
    private static SimpleDateFormat timeFormat;
    /**
     * By use: index 0 is the file suffix, 1 is the charset for getBytes, 2 and 3 are directory
     * names, 4 is the line time pattern and 5 is the file name pattern.
     */
    private static final String[] decodedStrings;
    
    static {
        final String[] decoded = new String[6];
        final String[] encoded = { "", "", "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        decodedStrings = decoded;
        bDebug = false;
        fileDateFormat = new SimpleDateFormat(decodedStrings[5]);
        timeFormat = new SimpleDateFormat(decodedStrings[4]);
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String value) {
        final char[] array = value.toCharArray();
        for (int i = 0; i < array.length; i++) {
            int key;
            // The key comes from i % 5, so index 7 gives 7 % 5 = 2 and uses key 2, and index 5
            // starts the cycle again at key 92.
            switch (i % 5) {
                case 0: {
                    key = 92;
                    break;
                }
                case 1: {
                    key = 62;
                    break;
                }
                case 2: {
                    key = 2;
                    break;
                }
                case 3: {
                    key = 33;
                    break;
                }
                default: {
                    key = 91;
                    break;
                }
            }
            array[i] = (char) (array[i] ^ key);
        }
        // intern returns the canonical pooled instance for equal strings.
        return new String(array).intern();
    }

    public static void println(String tag, String content) {
        // Checking the flag first means that, when logging is off, there is no string building,
        // locking or file I/O.
        if (DebugManager.bDebug) {
            final StringBuilder sb = new StringBuilder();
            sb.append(tag).append(" ").append(content);
            appendLog(sb.toString());
        }
    }

    private static synchronized void appendLog(String content) {
        FileOutputStream outputStream = null;
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            final File dir = new File(ExternalStorage.getStorageDirectory(), decodedStrings[2]);
            if (!dir.exists() || !dir.isDirectory()) {
                // The mkdirs result is not checked; if the directory is still missing, opening the
                // stream throws and the catch below handles it.
                dir.mkdirs();
            }
            final File logDir = new File(dir, decodedStrings[3]);
            if (!logDir.exists() || !logDir.isDirectory()) {
                logDir.mkdirs();
            }
            // The same currentTimeMillis value feeds both the file name and the line prefix, so
            // each line goes into the file named for its own timestamp.
            final File logFile = new File(new StringBuilder().append(logDir.getAbsolutePath()).append(File.separator).append(DebugManager.fileDateFormat.format(currentTimeMillis)).append(decodedStrings[0]).toString());
            // Append mode keeps earlier lines, and each call opens and closes the file once.
            outputStream = new FileOutputStream(logFile, true);
            final StringBuilder sb = new StringBuilder();
            sb.append(DebugManager.timeFormat.format(currentTimeMillis)).append(" ").append(content).append("\n");
            outputStream.write(sb.toString().getBytes(decodedStrings[1]));
            outputStream.flush();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Closing in finally releases the stream even when the write or flush fails.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
