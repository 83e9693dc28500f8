/*
 * Robolectric tests for how TimeSync and NTPTrustedTime fetch and store time from the SNTP server
 * named in the Settings.Global "ntp_server" entry. The first test checks that the fetched time
 * lands in shared preferences within 50 ms of what the server sent. It also checks that the server
 * is asked again only after the clock moves 25 hours, and that a fresh instance reuses the saved
 * time. The second test checks that a silent port, a non-numeric port or no server at all leaves
 * no "time" stored.
 */
package com.ellaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ellaza.android.activity.recognition.TimeSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.time.Duration;

import standin.SntpResponder;

@RunWith(RobolectricTestRunner.class)
public class NTPTrustedTimeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets both static singletons by reflection so each test builds its own instance; the
        // field names are matched as strings, so renaming them breaks setup.
        ReflectionHelpers.setStaticField(TimeSync.class, "trustedTime", null);
        ReflectionHelpers.setStaticField(NTPTrustedTime.class, "instance", null);
    }

    private SharedPreferences saved() {
        // The file name and the "time" key must match what the production code writes, since the
        // tests read them directly.
        return context.getSharedPreferences("ntp_trusted_time", Context.MODE_PRIVATE);
    }

    private void useServer(String address) {
        Settings.Global.putString(context.getContentResolver(), "ntp_server", address);
    }

    @Test
    public void takesTimeFromServerAndRefreshesWhenStale() throws Exception {
        long dayAhead = 24L * 3600 * 1000;
        try (SntpResponder server = new SntpResponder(dayAhead)) {
            useServer(server.address());
            TimeSync.wakeUp(context);
            TimeSync.saveTime(context);
            // The saved value must be within 50 ms of the server's last reply.
            assertEquals(server.lastSentMillis(), saved().getLong("time", 0), 50);

            TimeSync.wakeUp(context);
            // A wakeUp right after a fresh fetch must not query again, so the count stays at 1.
            assertEquals(1, server.requests());
            // Moves Robolectric's clock 25 hours so the held time counts as stale and the next
            // wakeUp queries again.
            ShadowSystemClock.advanceBy(Duration.ofHours(25));
            TimeSync.wakeUp(context);
            assertEquals(2, server.requests());

            // A new instance in the same boot takes the saved time and asks no server.
            ReflectionHelpers.setStaticField(NTPTrustedTime.class, "instance", null);
            TimeSync.saveTime(context);
            NTPTrustedTime.getInstance(context).wakeup();
            assertEquals(2, server.requests());
        }
    }

    @Test
    public void noServerAnsweringLeavesNothingSaved() throws Exception {
        int port;
        // Binding and then closing a socket yields a local port that nothing listens on.
        try (DatagramSocket closed = new DatagramSocket()) {
            port = closed.getLocalPort();
        }
        Settings.Global.putLong(context.getContentResolver(), "ntp_timeout", 1000);
        useServer("127.0.0.1:" + port);
        TimeSync.wakeUp(context);
        TimeSync.saveTime(context);
        // Uses contains rather than getLong, because a default of 0 could not tell "unsaved" from
        // a stored 0.
        assertFalse(saved().contains("time"));

        useServer("127.0.0.1:ntp"); // a mistyped port is one more failed request
        TimeSync.wakeUp(context);
        TimeSync.saveTime(context);
        assertFalse(saved().contains("time"));

        useServer(null);
        NTPTrustedTime.getInstance(context).wakeup();
        NTPTrustedTime.getInstance(context).save();
        assertFalse(saved().contains("time"));
    }
}
