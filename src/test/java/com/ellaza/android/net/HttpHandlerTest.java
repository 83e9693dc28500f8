/*
 * Robolectric tests run HttpHandler subclasses against a JDK HttpServer on a free loopback port.
 * The server records each request as one line in hits and answers "ok:" plus the path. Paths
 * starting with /fail get status 500, and /gzip gets a gzip-encoded body. TestHandler connects the
 * handler's listener to responses and blocks in run until doInBackground finishes, so each test
 * can then assert on both the server side and the client side. The tests cover GET and POST
 * parameter encoding, the guid cookie, unzipping, retries, the no-network 503, caching, and newer
 * requests in a group superseding older ones.
 */
package com.ellaza.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {
    private HttpServer server;
    private String base;
    /** "METHOD uri|content-type|body|cookie" per request the server got */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** "code|reason|body" per response the listeners got */
    private final List<String> responses = Collections.synchronizedList(new ArrayList<String>());
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Port 0 lets the system pick a free port; base is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            hits.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("Content-Type")
                    + "|" + new String(in, "UTF-8") + "|" + ex.getRequestHeaders().getFirst("cookie"));
            String path = ex.getRequestURI().getPath();
            byte[] out = ("ok:" + path).getBytes("UTF-8");
            // Prefix match: /fail and /fail2 both get 500, and everything else gets 200.
            int code = path.startsWith("/fail") ? 500 : 200;
            if (path.startsWith("/gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer, so zipped is read only after the try
                // block for a complete body.
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(out);
                }
                out = zipped.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // For /gzip the declared length is the compressed length, matching the bytes actually
            // written.
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private class TestHandler extends HttpHandler {
        /**
         * Released once doInBackground returns or throws, so run waits on the background work
         * itself.
         */
        final CountDownLatch done = new CountDownLatch(1);

        TestHandler(String path, HttpRequestType type) {
            super("HttpHandlerTest", context);
            setRequest(base + path, type);
            setHttpHandlerListener((code, reason, body) ->
                    responses.add(code + "|" + reason + "|" + (body == null ? null : new String(body))));
        }

        @Override
        public Object doInBackground(Object... param) {
            try {
                return super.doInBackground(param);
            } finally {
                done.countDown();
            }
        }

        TestHandler run() throws InterruptedException {
            execute();
            // Waits up to 20 s for the background work; a timeout fails the test.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void getSendsParametersAndGuidCookieAndDeliversBody() throws Exception {
        // The query already in the URL keeps its escaping (x=2%2B). The added values are
        // form-encoded, so "a b&c" must arrive as "a+b%26c".
        TestHandler h = new TestHandler("/get?x=2%2B", HttpHandler.HttpRequestType.GET);
        h.addParamete("q", "1");
        h.addParamete("w", "a b&c");
        h.run();

        assertEquals(1, hits.size());
        String hit = hits.get(0);
        assertTrue(hit, hit.startsWith("GET /get?") && hit.contains("q=1") && hit.contains("x=2%2B")
                && hit.contains("w=a+b%26c"));
        // The cookie is the last |-separated field. The regex requires m_guid= followed by at
        // least one word character, so the value is not empty.
        String cookie = hit.substring(hit.lastIndexOf('|') + 1);
        assertTrue(cookie, cookie.matches(".*m_guid=\\w.*"));
        assertEquals("200|HTTP/1.1 200 OK|ok:/get", responses.get(0));
    }

    @Test
    public void postSendsFormEncodedParameters() throws Exception {
        TestHandler h = new TestHandler("/post", HttpHandler.HttpRequestType.POST);
        h.addParamete("a", "1");
        h.addParamete("b", "x y");
        h.run();

        String[] hit = hits.get(0).split("\\|");
        assertEquals("POST /post", hit[0]);
        assertTrue(hit[1], hit[1].startsWith("application/x-www-form-urlencoded"));
        // Both orders are accepted because the handler does not fix the order of parameters.
        assertTrue(hit[2], hit[2].equals("a=1&b=x+y") || hit[2].equals("b=x+y&a=1"));
        assertEquals("200|HTTP/1.1 200 OK|ok:/post", responses.get(0));

        // Raw post data as a test environment reads it back: empty and missing values too.
        TestHandler raw = new TestHandler("/post", HttpHandler.HttpRequestType.POST);
        // Reading back splits each pair at its first '=': "c=x=y" gives c -> "x=y". A bare "d"
        // with no '=' maps to an empty string, like "b=".
        raw.setPostData("a=1&b=&c=x=y&d".getBytes());
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "");
        expected.put("c", "x=y");
        expected.put("d", "");
        assertEquals(expected, raw.getPostParams());
    }

    @Test
    public void gzipBodyIsUnzipped() throws Exception {
        new TestHandler("/gzip", HttpHandler.HttpRequestType.GET).run();
        assertEquals("200|HTTP/1.1 200 OK|ok:/gzip", responses.get(0));
    }

    @Test
    public void serverErrorIsRetriedThreeTimesThenReported() throws Exception {
        new TestHandler("/fail", HttpHandler.HttpRequestType.GET).run();
        // Three server hits but one response: a 500 is tried three times in total, and only the
        // last answer reaches the listener.
        assertEquals(3, hits.size());
        assertEquals(Collections.singletonList("500|HTTP/1.1 500 Internal Server Error|ok:/fail"), responses);
    }

    @Test
    public void noActiveNetworkGives503WithoutRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the handler answers 503 "Network Close" with a null body and
        // never contacts the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        new TestHandler("/get", HttpHandler.HttpRequestType.GET).run();
        assertEquals("503|Network Close|null", responses.get(0));
        assertTrue(hits.isEmpty());
    }

    @Test
    public void cachedRequestIsAnsweredWithoutServer() throws Exception {
        for (int i = 0; i < 2; i++) {
            TestHandler h = new TestHandler("/cached?k=1", HttpHandler.HttpRequestType.GET);
            // With the TODAY cache the second run is answered locally with reason "Http catch 200
            // OK.", so the server is hit only once.
            h.setCache(HttpHandler.CacheType.TODAY);
            h.run();
        }
        assertEquals(1, hits.size());
        assertEquals("200|Http catch 200 OK.|ok:/cached", responses.get(1));
    }

    @Test
    public void onlyNewestRequestOfGroupIsDelivered() throws Exception {
        TestHandler first = new TestHandler("/first", HttpHandler.HttpRequestType.GET);
        TestHandler second = new TestHandler("/second", HttpHandler.HttpRequestType.GET);
        first.setGroup("g");
        second.setGroup("g");
        // first is started without waiting and second runs while first may still be in flight.
        // Both reach the server, giving two hits, but only the newer request of group "g" is
        // delivered.
        first.execute();
        second.run();
        // Waiting for first ensures its background work has ended before the asserts count hits
        // and responses.
        assertTrue(first.done.await(20, TimeUnit.SECONDS));

        assertEquals(2, hits.size());
        assertEquals(Collections.singletonList("200|HTTP/1.1 200 OK|ok:/second"), responses);
        // Group state is held statically by HttpHandler, so it is cleared to keep it from reaching
        // other tests.
        HttpHandler.clearGroup("g");
    }
}
