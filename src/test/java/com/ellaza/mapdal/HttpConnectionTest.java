/*
 * Drives HttpConnection's private methods through reflection in the order the engine calls them.
 * That order is connect and sendRequest, then write and endWrite when there is a body, then
 * getResponseHeader and read until read returns an empty array. A JDK HttpServer on a free
 * loopback port echoes back the method, the X-A request header and the body. Each assertion
 * therefore shows what actually went over the wire. setUp starts a new server for every test.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers "METHOD:X-A header:request body"
        server.createContext("/", ex -> {
            byte[] out = (ex.getRequestMethod() + ":" + ex.getRequestHeaders().getFirst("X-A") + ":"
                    + new String(ex.getRequestBody().readAllBytes())).getBytes();
            // Gives the test a response header to find in the header text that getResponseHeader
            // rebuilds.
            ex.getResponseHeaders().add("X-Reply", "yes");
            ex.sendResponseHeaders(200, out.length);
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

    /** Calls a private method as the engine does. */
    private static <T> T call(HttpConnection c, String name, Object arg, Class<?> type) {
        // ClassParameter fixes the parameter type so the method resolves; read's boxed Integer is
        // declared as int.class.
        return ReflectionHelpers.callInstanceMethod(c, name, ClassParameter.from(type, arg));
    }

    @Test
    public void getSendsHeadersAndReadsHeaderAndBody() {
        HttpConnection c = new HttpConnection();
        // A URL that is not http is refused at connect.
        assertFalse(call(c, "connect", "ftp://127.0.0.1/x", String.class));
        assertTrue(call(c, "connect", base + "/get", String.class));
        // A header line without a colon does not make sendRequest fail, and X-A:1 still reaches
        // the server.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(c, "sendRequest",
                ClassParameter.from(String.class, "GET"), ClassParameter.from(String.class, "X-A:1\r\nno colon")));
        // A GET request takes no body, so write returns -1.
        assertEquals(-1, (int) call(c, "write", new byte[] {1}, byte[].class));

        String header = ReflectionHelpers.callInstanceMethod(c, "getResponseHeader");
        // The text starts with the status line and gives each header as name:value with no space.
        // The X-reply casing is the name as the server's header map returns it.
        assertTrue(header, header.startsWith("HTTP/1.1 200 OK\r\n") && header.contains("X-reply:yes\r\n"));
        assertArrayEquals("GET:1:".getBytes(), call(c, "read", 4096, int.class));
        // Once the body is used up, read returns an empty array, not null.
        assertArrayEquals(new byte[0], call(c, "read", 4096, int.class));
        ReflectionHelpers.callInstanceMethod(c, "disconnect");
    }

    @Test
    public void postWritesBodyBeforeReading() {
        HttpConnection c = new HttpConnection();
        assertTrue(call(c, "connect", base + "/post", String.class));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(c, "sendRequest",
                ClassParameter.from(String.class, "POST"), ClassParameter.from(String.class, null)));
        // write returns the number of bytes it took; the two writes make up the single body
        // a=1&b2.
        assertEquals(3, (int) call(c, "write", "a=1".getBytes(), byte[].class));
        assertEquals(3, (int) call(c, "write", "&b2".getBytes(), byte[].class));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(c, "endWrite"));
        // read(3) returns at most 3 bytes, and the next read returns the rest, which shows the
        // null X-A header and the joined body.
        assertArrayEquals("POS".getBytes(), call(c, "read", 3, int.class));
        assertArrayEquals("T:null:a=1&b2".getBytes(), call(c, "read", 4096, int.class));
    }
}
