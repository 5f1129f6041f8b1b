package com.ixvero.android.support;

import java.io.File;

import server.BackendServer;

/**
 * Test support: the backend stand-in, started on first use and then reused, with the JVM's HTTP
 * and HTTPS proxies pointed at it (and its certificate trusted) so that the app's requests
 * (through HmProxyHurlStack, Glide and HttpURLConnection) reach it.
 */
public final class StandInBackend {

    private static BackendServer server;

    private StandInBackend() {
    }

    /**
     * The running stand-in. The proxy properties are set on every call: each Robolectric sandbox
     * loads this class anew and starts its own server.
     */
    public static synchronized BackendServer get() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        String port = Integer.toString(server.getPort());
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", port);
        try {
            File trust = new File(BackendServer.class.getResource("/server/standin-tls.p12").toURI());
            System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException("the build makes server/standin-tls.p12", e);
        }
        return server;
    }

    /** The stand-in with its state put back as the seed has it. */
    public static BackendServer fresh() {
        BackendServer backend = get();
        backend.reset();
        return backend;
    }
}
