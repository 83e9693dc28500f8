/*
 * Robolectric tests for the recognition activity's start-up, the crash logger and two small value
 * types. setUp clears TimeSync's static trustedTime and NTPTrustedTime's instance through
 * reflection, then points the ntp_server setting at a local SntpResponder, so each test starts
 * with no time known and a server that counts requests. tearDown puts back the default
 * uncaught-exception handler and closes that server. The log checks read lines tagged
 * ActivityRecognizer from ShadowLog, which setUp clears.
 */
package com.ellaza.android.activity.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.MotionEvent;


import com.ellaza.util.NTPTrustedTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.SntpResponder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Activity setup installs a CrashLogger as the default handler, so tearDown restores this
     * saved one to keep it from leaking into later tests.
     */
    private Thread.UncaughtExceptionHandler previous;
    private SntpResponder server;

    @Before
    public void setUp() throws Exception {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing both statics forces a new time query in each test, which the request count
        // asserted below depends on.
        ReflectionHelpers.setStaticField(TimeSync.class, "trustedTime", null);
        ReflectionHelpers.setStaticField(NTPTrustedTime.class, "instance", null);
        server = new SntpResponder(0);
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "ntp_server", server.address());
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        server.close();
    }

    private static List<ShadowLog.LogItem> log() {
        return ShadowLog.getLogsForTag("ActivityRecognizer");
    }

    @Test
    public void startRunsRecognitionServiceAndTapFinishes() {
        // setup() drives the activity through create, start and resume before the assertions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
        // Exactly one SNTP request reaches the server during start-up, since setUp left no cached
        // time to reuse.
        assertEquals(1, server.requests());
        // The WiFi manager's service name is blank: no summary, the start still logs.
        String line = log().get(0).msg;
        assertTrue(line, line.startsWith("RecognitionService running=true@") && line.contains(" wifi=null@"));

        // Taps below the action bar reach the activity; only ACTION_DOWN finishes it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 400, 0));
        assertFalse(activity.isFinishing());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashLoggerWritesTrace() throws Exception {
        RuntimeException boom = new RuntimeException("boom");
        // Called directly on the test thread so the line it writes can be read back at once.
        new CrashLogger("tag").uncaughtException(Thread.currentThread(), boom);

        String line = log().get(0).msg;
        // The line starts with the tag, the message and the first stack frame run together, and
        // ends with the last frame.
        assertTrue(line.startsWith("tagboom" + boom.getStackTrace()[0]));
        assertTrue(line.endsWith(boom.getStackTrace()[boom.getStackTrace().length - 1].toString()));

        // With the recognizer's debug flag on, the trace is written once and the handler returns.
        ActivityRecognizer.sEnabled = true;
        // The handler runs on its own daemon thread, and join waits at most 5 seconds, so a
        // handler that never returned would fail the isAlive check instead of hanging the run.
        Thread handler = new Thread(() -> new CrashLogger("tag").uncaughtException(Thread.currentThread(), boom));
        handler.setDaemon(true);
        try {
            handler.start();
            handler.join(5000);
            assertFalse(handler.isAlive());
        } finally {
            // sEnabled is a static shared across tests, so it is reset even when an assertion
            // above fails.
            ActivityRecognizer.sEnabled = false;
        }
        // Two lines in all, one from the direct call and one from the thread, and both hold the
        // same text.
        assertEquals(2, log().size());
        assertEquals(line, log().get(1).msg);
    }

    @Test
    public void timedFlagAndText() {
        TimedFlag flag = new TimedFlag(false);
        // setActive returns true only when the value changes: false to true, then true again (no
        // change), then back to false.
        assertTrue(flag.setActive(true));
        assertFalse(flag.setActive(true));
        assertTrue(flag.setActive(false));

        assertTrue(new TimedText("a").compareTo(new TimedText("b")) < 0);
        assertTrue(new TimedText("b").compareTo(new TimedText("a")) > 0);
        // An empty or null text compares equal to any other, and compareTo also accepts a plain
        // String, where "a" against "a" gives 0.
        assertEquals(0, new TimedText("").compareTo(new TimedText("a")));
        assertEquals(0, new TimedText("a").compareTo(new TimedText(null)));
        assertEquals(0, new TimedText("a").compareTo("a"));
    }
}
