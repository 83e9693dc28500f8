/*
 * Robolectric tests for AuthVerify and AppSignature. The app package is installed into the shadow
 * package manager with a fixed certificate, so signature lookups see known bytes. verify points an
 * AuthVerify at a URL and captures the listener's code and object. It pumps the main looper in 10
 * ms steps until a code arrives or 500 rounds, about 5 s, pass. The tests check a refused licence,
 * the mapping of bad JSON, an HTTP error and an unreachable server to error codes, and the am
 * string derived from the certificate and package name.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.RefusingLicenceServer;

@RunWith(RobolectricTestRunner.class)
public class AuthVerifyTest {
    // A self-signed test certificate (DER), standing for the app's signing certificate.
    private static final byte[] CERT = Base64.getDecoder().decode("MIIBbzCCARWgAwIBAgIUUbQLci3AUfePKguRb5VD/SLZU4QwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAgFw0yNjEyMTUxNjEyMDlaGA8yMTI2MTEyMTE2MTIwOVowDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABPxD5j7booN550Arpx42QE7RUDjuJcbrfTH4dW8rgCZYcq7pg5QuXbVO3/NcgBl6aUpvxWgP3GJJqngDJHKColajUzBRMB0GA1UdDgQWBBTMwpYVj8N9Sb+dAZm7S/P3791vnjAfBgNVHSMEGDAWgBTMwpYVj8N9Sb+dAZm7S/P3791vnjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIAU/wyhqc2yoEPQpSmJ1b+0HODfhy1VN3vhf/G+hdNldAiEA8y9HFhnJjB0iikWVSu0DFg1TgmXFPZFpd2DDRkYwQXQ=");

    private Context context;
    /**
     * -1 means no callback yet. verify keeps waiting while the code is negative, so a test reset
     * it to -1 before verifying again.
     */
    private final int[] code = {-1};
    private final Object[] result = new Object[1];
    private HttpServer peer;

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // One signature built from CERT; AppSignature reads these bytes for the app.
        info.signatures = new Signature[] {new Signature(CERT)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        install(context.getPackageName());
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.stop(0);
        }
    }

    private void verify(String url) throws InterruptedException {
        AuthVerify verify = new AuthVerify(context);
        verify.setUrl(url);
        verify.setSdkId("sdk-id");
        verify.setOnAuthorityListener((respCode, obj) -> {
            code[0] = respCode;
            result[0] = obj;
        });
        verify.sendRequest();
        // Sleeping gives the request time to proceed, and idling runs whatever callbacks were
        // posted to the main looper, which set code.
        for (int i = 0; i < 500 && code[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Job 12: the app's key is checked against the licence server, which refuses it.
    @Test
    public void licenceServerRefusesTheKey() throws Exception {
        RefusingLicenceServer server = new RefusingLicenceServer();
        try {
            verify(server.url());
        } finally {
            server.stop();
        }
        // The exchange itself succeeds (noError), while the status object carries authFail.
        assertEquals(AuthVerify.ErrorCode.noError, code[0]);
        assertEquals(AuthVerify.StatusCode.authFail, ((AuthVerify.AuthStatus) result[0]).code);
    }

    @Test
    public void failuresMapToTheirErrorCodes() throws Exception {
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            // /text answers 200 with a body that is not JSON, giving jsonError and a null result.
            // Any other path answers 503, giving netError with 503 as the object.
            boolean text = exchange.getRequestURI().getPath().equals("/text");
            byte[] body = "not json".getBytes();
            exchange.sendResponseHeaders(text ? 200 : 503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        peer.start();
        String base = "http://127.0.0.1:" + peer.getAddress().getPort();
        verify(base + "/text");
        assertEquals(AuthVerify.ErrorCode.jsonError, code[0]);
        assertNull(result[0]);

        code[0] = -1;
        verify(base + "/down");
        assertEquals(AuthVerify.ErrorCode.netError, code[0]);
        assertEquals(503, result[0]);

        int closedPort;
        // The port is taken and released at once, so a connection to it is refused, which maps to
        // otherError.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        code[0] = -1;
        verify("http://127.0.0.1:" + closedPort + "/auth");
        assertEquals(AuthVerify.ErrorCode.otherError, code[0]);
    }

    @Test
    public void amIsMd5OfCertificateSha1AndPackageName() throws Exception {
        String am = AppSignature.getAmMd5(context);
        // Expected value: uppercase hex of the SHA1 of CERT, then ";" and the package name,
        // MD5-hashed and written as uppercase hex.
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(
                (hex(MessageDigest.getInstance("SHA1").digest(CERT)) + ";" + context.getPackageName()).getBytes())), am);
        // An MD5 digest is 16 bytes, so 32 uppercase hex digits.
        assertTrue(am.matches("[0-9A-F]{32}"));

        // The same certificate under another package name gives a different value, showing the
        // package name takes part.
        install("com.example.other");
        Context other = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        assertNotEquals(am, AppSignature.getAmMd5(other));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02X gives two uppercase digits per byte; a negative byte is formatted as its
            // unsigned value, so 0xFF and not a sign.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
