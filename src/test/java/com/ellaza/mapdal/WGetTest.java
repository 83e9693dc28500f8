/*
 * Exercises WGet through reflection against a local HttpServer. The server logs every request path
 * into hits and holds any path starting with "/slow" until release is counted down. Results are
 * read back from ShadowWGet.deliveries, a list that request threads append to, so every read
 * copies it under its lock. setUp resets the shadow and initializes NativeEnv on a fresh temporary
 * folder before any WGet is built. tearDown releases held handlers before it stops the server.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import engine.ShadowWGet;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WGetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Synchronized because the handler adds paths on the server's pool threads while the test
     * thread reads the list.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One countDown frees every handler parked in await; counting down again in tearDown after a
     * test already did has no effect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow's state is static, so deliveries from an earlier test would otherwise still
        // be in the list.
        ShadowWGet.reset();
        NativeEnv.init(context, tmp.getRoot().getPath());
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            if (ex.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    // The timeout keeps a test that never releases from parking a pool thread for
                    // good; an interrupt also just lets the response go out early.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            // The body echoes the path without the query, so "/tile?x=1" is answered with "body of
            // /tile".
            byte[] out = ("body of " + ex.getRequestURI().getPath()).getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        // Without a pool, handlers run on the server's dispatcher thread, and a held "/slow"
        // request would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Counted down before stop so that handlers waiting in await finish instead of blocking
        // the shutdown.
        release.countDown();
        server.stop(0);
        NativeEnv.cleanup();
    }

    /** Builds a WGet as the engine does (type 0 none, 1 map). */
    private static WGet newWGet(String[] hosts, String host, int type, int threads) {
        // Constructor arguments are the host list, default host, type, thread count and the two
        // long values 11 and 12, passed through unchanged.
        return ReflectionHelpers.callConstructor(WGet.class, ClassParameter.from(String[].class, hosts),
                ClassParameter.from(String.class, host), ClassParameter.from(int.class, type),
                ClassParameter.from(int.class, threads), ClassParameter.from(long.class, 11L),
                ClassParameter.from(long.class, 12L));
    }

    private static void get(WGet wget, String url, long userData, String tag, int hours) {
        // The trailing String argument is always null in these tests.
        ReflectionHelpers.callInstanceMethod(wget, "get", ClassParameter.from(String.class, url),
                ClassParameter.from(long.class, userData), ClassParameter.from(String.class, tag),
                ClassParameter.from(int.class, hours), ClassParameter.from(String.class, null));
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 s, then asserts, so a timeout shows up as a test
     * failure rather than a hang.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<ShadowWGet.Delivery> deliveries() {
        // A synchronized list needs its own lock held while it is iterated, and the copy
        // constructor iterates it.
        synchronized (ShadowWGet.deliveries) {
            return new ArrayList<>(ShadowWGet.deliveries);
        }
    }

    @Test
    public void mapGetIsDeliveredCachedAndAnsweredFromCache() throws Exception {
        // Type 1 with two worker threads.
        WGet wget = newWGet(new String[0], null, 1, 2);
        String url = base + "/tile?x=1";
        get(wget, url, 7L, "tiles", 1);
        // Waits on the cache entry rather than on the delivery, so both the callback and the
        // stored copy are in place before the checks.
        waitFor(() -> DataCache.get("tiles", url) != null);

        ShadowWGet.Delivery d = deliveries().get(0);
        assertEquals(0, d.result);
        assertEquals(200, d.state);
        assertEquals(7L, d.task);
        assertEquals("body of /tile", new String(d.data));
        // Exactly one file is written under the NativeEnv root for the "tiles" tag.
        assertTrue(new java.io.File(tmp.getRoot(), ".mbcache/tiles").list().length == 1);

        get(wget, url, 8L, "tiles", 1);
        // Checked without waiting and with hits still at 1, so the second request is answered from
        // the cache within the get call itself.
        assertEquals(2, deliveries().size());
        assertEquals(8L, deliveries().get(1).task);
        assertArrayEquals(d.data, deliveries().get(1).data);
        assertEquals(1, hits.size());
    }

    @Test
    public void clearReportsWaitingRequestsAsCanceled() throws Exception {
        // A single thread makes "/next" queue behind "/slow".
        WGet wget = newWGet(new String[0], null, 0, 1);
        get(wget, base + "/slow", 1L, null, 0);
        get(wget, base + "/next", 2L, null, 0);
        // One hit means "/slow" is in flight on the only thread while "/next" is still waiting.
        waitFor(() -> hits.size() == 1);

        ReflectionHelpers.callInstanceMethod(wget, "clear");
        // clear delivers the waiting request at once, with result 2 and no data; the running
        // request is not in the list yet.
        assertEquals(1, deliveries().size());
        assertEquals(2, deliveries().get(0).result);
        assertEquals(2L, deliveries().get(0).task);
        assertNull(deliveries().get(0).data);

        release.countDown();
        waitFor(() -> deliveries().size() == 2);
        assertEquals(1L, deliveries().get(1).task);
        assertEquals(200, deliveries().get(1).state);
        // Leaves room for a late "/next" request to show up, so the final check proves the
        // canceled request never reached the server.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("/slow"), hits);
    }

    @Test
    public void learntHostIsUsedOnTheNextRun() throws Exception {
        // The ".invalid" top-level domain is reserved and never resolves, so only the second,
        // loopback host can answer.
        String[] hosts = {"http://nohost.invalid", "http://127.0.0.1"};
        // Building a WGet with a host list is enough to start host probing; the result is saved as
        // "index" in the preferences named "1".
        newWGet(hosts, "http://default.host", 1, 1);
        waitFor(() -> context.getSharedPreferences("1", Context.MODE_PRIVATE).getInt("index", 0) == 1);

        // The request goes to the learnt host; the callback keeps the engine's URL.
        WGet wget = newWGet(hosts, "http://default.host", 1, 1);
        // Only the host part is replaced: the server still receives "/tile" on its own port, while
        // the delivery reports this URL unchanged.
        String url = "http://default.host:" + server.getAddress().getPort() + "/tile";
        get(wget, url, 3L, null, 0);
        waitFor(() -> deliveries().size() == 1);
        assertEquals(200, deliveries().get(0).state);
        assertEquals(url, deliveries().get(0).url);
        assertEquals(Collections.singletonList("/tile"), hits);

        // A saved index past the host list keeps the default host.
        context.getSharedPreferences("1", Context.MODE_PRIVATE).edit().putInt("index", 5).commit();
        // Index 5 is past a one-entry list, so the default host is returned.
        assertEquals("http://default.host",
                new SelectHost(context, "1", "http://default.host", new String[] {hosts[0]}).getSelectedHost());
    }
}
