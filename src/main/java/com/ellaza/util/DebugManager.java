package com.ellaza.util;

import com.ellaza.android.activity.recognition.ExternalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class DebugManager {
    
    public static boolean bDebug;

    private static SimpleDateFormat fileDateFormat;
    private static SimpleDateFormat timeFormat;
    private static final String[] encodedStrings;
    
    static {
        final String[] encodedStrings2 = new String[6];
        final String[] encoded = { "", "", "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            encodedStrings2[n] = decode(encoded[n]);
        }
        encodedStrings = encodedStrings2;
        bDebug = false;
        fileDateFormat = new SimpleDateFormat(encodedStrings[5]);
        timeFormat = new SimpleDateFormat(encodedStrings[4]);
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String value) {
        final char[] array = value.toCharArray();
        for (int n5 = 0; n5 < array.length; n5++) {
            int n2;
            switch (n5 % 5) {
                case 0: {
                    n2 = 92;
                    break;
                }
                case 1: {
                    n2 = 62;
                    break;
                }
                case 2: {
                    n2 = 2;
                    break;
                }
                case 3: {
                    n2 = 33;
                    break;
                }
                default: {
                    n2 = 91;
                    break;
                }
            }
            array[n5] = (char) (array[n5] ^ n2);
        }
        return new String(array).intern();
    }

    public static void println(String tag, String content) {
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
            final File file = new File(ExternalStorage.getStorageDirectory(), encodedStrings[2]);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            final File file2 = new File(file, encodedStrings[3]);
            if (!file2.exists() || !file2.isDirectory()) {
                file2.mkdirs();
            }
            final File file3 = new File(new StringBuilder().append(file2.getAbsolutePath()).append(File.separator).append(DebugManager.fileDateFormat.format(currentTimeMillis)).append(encodedStrings[0]).toString());
            outputStream = new FileOutputStream(file3, true);
            final StringBuilder sb = new StringBuilder();
            sb.append(DebugManager.timeFormat.format(currentTimeMillis)).append(" ").append(content).append("\n");
            outputStream.write(sb.toString().getBytes(encodedStrings[1]));
            outputStream.flush();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex4) {
                    ex4.printStackTrace();
                }
            }
        }
    }
}
