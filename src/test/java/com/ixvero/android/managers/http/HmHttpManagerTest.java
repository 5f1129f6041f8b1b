/*
 * Runs HmHttpManager against an HttpServer on a free local port, with the http.proxyHost and
 * http.proxyPort properties steering requests there while the URI keeps the host the request
 * names. The handler records the request's URI, access-token header, content type and body in
 * seen. It answers GET with a user JSON and a 60-second Cache-Control, and any other method with a
 * 422 error object. Each test builds an HmHttpRequest, hands it to call(), and then checks both
 * the listener's answer and what the server recorded.
 */
package com.ixvero.android.managers.http;

import android.os.Looper;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.login.HmSelf;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manager against a loopback server reached, as in the app, through the JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class HmHttpManagerTest {

    private final HmApplication app = (HmApplication) RuntimeEnvironment.getApplication();
    /**
     * Written on the server's handler thread and read on the test thread, so a concurrent map is
     * used.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/v1/users/self", exchange -> {
            seen.put("uri", exchange.getRequestURI().toString());
            // String.valueOf turns a missing header into the text "null", because
            // ConcurrentHashMap rejects null values.
            seen.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-HTTP-HOMEME-ACCESS-TOKEN")));
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("body", read(exchange.getRequestBody()));
            boolean get = exchange.getRequestMethod().equals("GET");
            // The success JSON carries an extra top-level field, and the test still expects a
            // parsed HmSelf.
            byte[] out = (get ? "{\"user\":{\"id\":7,\"first_name\":\"Ann\"},\"extra\":1}"
                    : "{\"error\":{\"item\":\"ssn\",\"message\":\"Ssn has already been taken\"}}").getBytes("UTF-8");
            // max-age=60 is the value the success test expects back as maxAge.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            // The length is the byte count of the UTF-8 body, which can differ from the string
            // length.
            exchange.sendResponseHeaders(get ? 200 : 422, out.length);
            OutputStream body = exchange.getResponseBody();
            body.write(out);
            body.close();
        });
        server.start();
        // Plain http requests then go to the local server whatever host they name, so
        // api.ixvero.example never has to resolve.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));

        HmAccessToken login = new HmAccessToken();
        login.setAccess_token("token-1");
        // This token is the one the server must see in the X-HTTP-HOMEME-ACCESS-TOKEN header.
        app.getStoreManager().setLogin(login);
    }

    @After
    public void stopServer() {
        // Clears the proxy so that later tests in the same JVM do not send requests to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void jsonAnswerBecomesTheModel() {
        HmHttpRequest req = new HmHttpRequest("http://", "api", "ixvero.example", "/api/v1", "/users/self", 0,
                Collections.singletonMap("page", "2"), new HashMap<String, String>(), "tag-1");
        Object[] answer = call(req, HmSelf.class);

        assertEquals(Long.valueOf(7L), ((HmSelf) answer[0]).getUser().getId());
        assertEquals("tag-1", answer[1]);
        // maxAge comes from the server's Cache-Control max-age=60.
        assertEquals(60, answer[2]);
        assertEquals("http://api.ixvero.example/api/v1/users/self?page=2", seen.get("uri"));
        assertEquals("token-1", seen.get("token"));
    }

    @Test
    public void errorAnswerBecomesAnExceptionWithTheServersDescription() {
        // Method code 2 sends the parameter as a form body rather than a GET, so the handler
        // answers with the 422 error.
        HmHttpRequest req = new HmHttpRequest("http://", "api", "ixvero.example", "/api/v1", "/users/self", 2,
                Collections.singletonMap("ssn", "123 45"));
        // HmNull is passed as the model class; on this failure path only the exception is checked.
        Object[] answer = call(req, HmNull.class);

        HmException ex = (HmException) answer[0];
        assertEquals(422, ex.getCode());
        // The description is the message inside the server's error object, and getMessage starts
        // with the same text.
        assertEquals("Ssn has already been taken", ex.getDescription());
        assertTrue(ex.getMessage().startsWith("Ssn has already"));
        // The space in "123 45" is form-encoded as +, giving ssn=123+45.
        assertTrue(seen.get("body").startsWith("ssn=123+45"));
        assertTrue(seen.get("type").startsWith("application/x-www-form-urlencoded"));
    }

    /**
     * Sends the request and lets the main looper deliver: {value or exception, tag, maxAge}.
     */
    private <T> Object[] call(HmHttpRequest req, Class<T> clazz) {
        // Slot 0 holds the value, the exception or "not modified"; slots 1 and 2 are filled only
        // on success.
        final Object[] answer = new Object[3];
        app.getHttpManager().executeRequest(req, new HmHttpManager.Listener<T>() {
            @Override
            public void onSuccess(T value, String tag, int maxAge) {
                answer[0] = value;
                answer[1] = tag;
                answer[2] = maxAge;
            }

            @Override
            public void onFailure(HmException error) {
                answer[0] = error;
            }

            @Override
            public void onNotModified() {
                answer[0] = "not modified";
            }
        }, clazz);
        // Each round idles the main looper and sleeps 10 ms, for up to 500 rounds, about 5 s,
        // because the listener runs only when the looper processes what was posted to it.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("listener called", answer[0] != null);
        return answer;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies chunks until read returns -1, then decodes the whole body as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
