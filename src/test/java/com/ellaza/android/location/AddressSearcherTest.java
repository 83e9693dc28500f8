/*
 * Robolectric tests for the address searcher and its helpers. In the test environment the licence
 * check refuses, AppVerifier's statics hold the values asserted, and every kind of search returns
 * an empty list. The other tests run the HTTP helper against a local JDK HttpServer and a port
 * with no listener, and check GeoUtils' degree formatting and JSON parsing.
 */
package com.ellaza.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressSearcherTest {

    @Test
    public void licenceRefusesSoEverySearchIsEmpty() throws Exception {
        AddressSearcher searcher = new AddressSearcher(RuntimeEnvironment.getApplication(), Locale.CHINA);
        assertFalse(AppVerifier.b);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), AppVerifier.e);
        assertNull(AppVerifier.c);
        // Nearby, address and bounding-box searches all come back as empty lists, not null.
        assertTrue(searcher.searchNearby(116.397, 39.909, 500).isEmpty());
        assertTrue(searcher.searchAddress("station", 1).isEmpty());
        assertTrue(searcher.searchInBounds("station", 1, 116.3, 39.8, 116.5, 40.0).isEmpty());
    }

    @Test
    public void httpRequestReturnsTheBodyOrNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers 200 with "got " plus the query string, so the body shows which URL
        // arrived.
        server.createContext("/", exchange -> {
            byte[] body = ("got " + exchange.getRequestURI().getQuery()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication(), 3, 0);
            request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/s?q=1");
            // execute returns the response body as a string.
            assertEquals("got q=1", request.execute());
        } finally {
            server.stop(0);
        }

        // A socket bound and then closed leaves a free port with no listener, so the request below
        // is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        HttpRequest refused = new HttpRequest(RuntimeEnvironment.getApplication(), 3, 0);
        refused.setUrl("http://127.0.0.1:" + port + "/s");
        // A refused connection makes execute return null instead of throwing.
        assertNull(refused.execute());
    }

    @Test
    public void geoUtilsWritesCoordinatesAndReadsResults() {
        // The int is read as 1e-5 degrees and printed with five decimals, keeping the sign:
        // 3990900 gives 39.90900 and -12 gives -0.00012.
        assertEquals("39.90900", GeoUtils.formatDegrees(3990900));
        assertEquals("-0.00012", GeoUtils.formatDegrees(-12));

        String body = "{\"pois\":[{\"name\":\"North Gate\",\"address\":\"1 Main St\",\"lat\":39.9,\"lon\":116.4},"
                + "{\"address\":\"2 Side St\",\"lat\":31.2,\"lon\":121.5}]}";
        List<Address> named = GeoUtils.parseNamed(Locale.CHINA, body);
        assertEquals(2, named.size());
        assertEquals("North Gate", named.get(0).getFeatureName());
        assertEquals("1 Main St", named.get(0).getAddressLine(0));
        assertEquals(39.9, named.get(0).getLatitude(), 1e-9);
        assertEquals(121.5, named.get(1).getLongitude(), 1e-9);
        assertEquals(Locale.CHINA, named.get(1).getLocale());
        // parseNearby puts each POI's address in the feature name instead of its name.
        assertEquals("1 Main St", GeoUtils.parseNearby(Locale.CHINA, body).get(0).getFeatureName());

        // An empty pois array gives an empty list, while an empty body makes parseNamed return
        // null.
        assertTrue(GeoUtils.parseNearby(Locale.CHINA, "{\"pois\":[]}").isEmpty());
        assertNull(GeoUtils.parseNamed(Locale.CHINA, ""));
    }
}
