/*
 * Keeps a network time as a pair: server milliseconds since 1970 and the
 * SystemClock.elapsedRealtime reading taken at the same moment. elapsedRealtime restarts at boot,
 * so the pair only means something within one boot. getInstance gives one instance per process,
 * whose constructor restores the pair from preferences. wakeup queries the server through
 * requestTime when no pair exists or it is a day old, and save writes the pair back. The public
 * methods synchronize on the instance, so a query and a save never interleave.
 */
package com.ellaza.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Time taken from an SNTP server (host, optionally ":port", in the global setting "ntp_server",
 * timeout in "ntp_timeout"), kept against SystemClock.elapsedRealtime() and saved in preferences.
 */
public class NTPTrustedTime {
    /**
     * Synchronized on the class, so two first callers cannot create two instances.
     */
    public static synchronized NTPTrustedTime getInstance(Context context) {
        if (instance == null) {
            instance = new NTPTrustedTime(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private NTPTrustedTime(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long elapsed = prefs.getLong(KEY_ELAPSED, -1);
        // A saved reading larger than the current elapsedRealtime cannot come from this boot and
        // is dropped; for example, saved 9000 ms with the clock now at 5000 ms is ignored.
        if (prefs.contains(KEY_TIME) && elapsed >= 0 && elapsed <= SystemClock.elapsedRealtime()) {
            ntpTime = prefs.getLong(KEY_TIME, 0); // saved during this boot
            ntpElapsed = elapsed;
            hasCache = true;
        }
    }

    /** Refreshes the time from the SNTP server if none is known or it is older than a day. */
    public synchronized void wakeup() {
        // A cached time younger than MAX_AGE skips the network; for example, cached at 1,000 ms
        // with the clock now at 50,000,000 ms gives an age of 49,999,000, under 86,400,000, so it
        // returns.
        if (hasCache && SystemClock.elapsedRealtime() - ntpElapsed < MAX_AGE) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String server = Settings.Global.getString(resolver, "ntp_server");
        // With no server set there is nothing to query, and the cache stays as it is.
        if (server == null || server.length() == 0) {
            return;
        }
        int port = NTP_PORT;
        // A colon after the first character splits off a port, so "host:4123" queries port 4123 on
        // host, while a colon at index 0 leaves the whole string as the host.
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(server.substring(colon + 1));
            }
            catch (NumberFormatException e) {
                Log.w(TAG, "bad port in " + server);
                return;
            }
            server = server.substring(0, colon);
        }
        // The setting is read as a long, defaults to DEFAULT_TIMEOUT when unset, and is cast to
        // the int that setSoTimeout takes in milliseconds.
        requestTime(server, port, (int) Settings.Global.getLong(resolver, "ntp_timeout", DEFAULT_TIMEOUT));
    }

    /** Saves the known time, if any, in the preferences. */
    public synchronized void save() {
        // Nothing is written until a time is known, so values saved earlier stay as they are.
        if (hasCache) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_TIME, ntpTime).putLong(KEY_ELAPSED, ntpElapsed).apply();
        }
    }

    /** One SNTP (RFC 4330) exchange; on success the offset-corrected time becomes the cache. */
    private void requestTime(String host, int port, int timeout) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            // 48 bytes is an SNTP message with no optional fields; the same buffer is reused to
            // receive the answer.
            byte[] buffer = new byte[48];
            buffer[0] = 3 << 3 | 3; // version 3, mode client
            // Wall time and elapsedRealtime are taken together, so the moment of receipt can later
            // be worked out from ticks instead of from a wall clock that may jump.
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            // The client's send time goes in the transmit field at offset 40; its raw 64 bits are
            // kept so they can be matched against the server's originate field.
            writeTimeStamp(buffer, 40, requestTime);
            long sentStamp = readRaw(buffer, 40);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // Blocks until an answer arrives or the socket timeout throws, which lands in the
            // catch below.
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Wall time at receipt is the request wall time plus the elapsed ticks; for example, a
            // request at 1,000,000 ms with ticks 500, answered at ticks 620, gives 1,000,120.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // In the answer, offsets 24, 32 and 40 hold the originate, receive and transmit
            // timestamps.
            int mode = buffer[0] & 7;
            long originateTime = readTimeStamp(buffer, 24);
            long receiveTime = readTimeStamp(buffer, 32);
            long transmitTime = readTimeStamp(buffer, 40);
            // Rejects a short packet, a mode other than 4 (server), an originate field that does
            // not echo the stamp sent, and a zero transmit time; a rejected answer leaves the
            // cache unchanged.
            if (response.getLength() < 48 || mode != 4 || readRaw(buffer, 24) != sentStamp || readRaw(buffer, 40) == 0) {
                Log.w(TAG, "bad answer from " + host);
                return;
            }
            // The offset is the mean of (server receive − client send) and (server transmit −
            // client receipt); for example, originate 1000, receive 1150, transmit 1160 and
            // response 1120 give (150 + 40) / 2 = 95, so ntpTime becomes 1215.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            ntpElapsed = responseTicks;
            hasCache = true;
        }
        catch (Exception e) {
            // Any failure, such as an unknown host, a timeout or an I/O error, is logged and
            // leaves the cache as it was.
            Log.w(TAG, "request to " + host + " failed: " + e);
        }
        finally {
            // Runs on every path, including the early return for a bad answer.
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Reads 8 bytes big-endian into one long; masking with 0xff keeps negative bytes from
     * sign-extending.
     */
    private static long readRaw(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    /** Reads an NTP timestamp (seconds since 1900 and fraction) as Java milliseconds. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long raw = readRaw(buffer, offset);
        // The upper 32 bits are whole seconds and the lower 32 a binary fraction; fraction × 1000
        // / 2^32 turns that fraction into milliseconds, so 0x80000000 gives 500.
        long seconds = raw >>> 32;
        long fraction = raw & 0xffffffffL;
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        // This is the inverse of readTimeStamp: 1500 ms becomes 1 + OFFSET_1900_TO_1970 seconds
        // and a fraction of 500 × 2^32 / 1000 = 0x80000000, and the loop writes the bytes
        // big-endian from the last one back.
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        long raw = seconds << 32 | fraction;
        for (int i = 7; i >= 0; i--) {
            buffer[offset + i] = (byte) raw;
            raw >>>= 8;
        }
    }

    private static NTPTrustedTime instance = null;

    private final Context context;
    /**
     * Set once ntpTime and ntpElapsed hold a matching pair, taken either from preferences or from
     * a server answer.
     */
    private boolean hasCache = false;
    /** Server time (ms since 1970) at ntpElapsed */
    private long ntpTime = 0;
    /** SystemClock.elapsedRealtime() when ntpTime was taken */
    private long ntpElapsed = 0;

    private static final String TAG = "NTPTrustedTime";
    private static final String PREFS = "ntp_trusted_time";
    private static final String KEY_TIME = "time";
    private static final String KEY_ELAPSED = "elapsed";
    private static final int NTP_PORT = 123;
    private static final long DEFAULT_TIMEOUT = 5000;
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long MAX_AGE = 24L * 60 * 60 * 1000;
    /**
     * 70 years of 365 days plus 17 leap days gives 25,567 days, which is 2,208,988,800 seconds.
     */
    private static final long OFFSET_1900_TO_1970 = (365L * 70 + 17) * 24 * 60 * 60;
}
