/*
 * Part of the backend stand-in: the proxy port the app's JVM is pointed at (http.proxyHost and
 * https.proxyHost). Plain proxy requests are handed to the stand-in's HttpServer as they come; a
 * CONNECT (an https URL such as Google's Places details) is answered, then the tunnel is ended
 * with TLS under the stand-in's own certificate (server/standin-tls.p12, made by the build with
 * keytool; clients trust it through javax.net.ssl.trustStore) and its requests go to the same
 * HttpServer, which routes them by their Host header.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class ProxyFront {

    static final String KEYSTORE = "/server/standin-tls.p12";
    static final String PASSWORD = "standin";

    private final ServerSocket socket;
    private final int target;
    private final SSLContext tls;

    ProxyFront(int port, int target) throws IOException {
        this.target = target;
        this.tls = loadTls();
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress("localhost", port));
        Thread accept = new Thread(this::acceptLoop, "backend-proxy");
        accept.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static SSLContext loadTls() {
        try (InputStream in = ProxyFront.class.getResourceAsStream(KEYSTORE)) {
            if (in == null) {
                return null;
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            System.out.println("[backend] no TLS for CONNECT: " + e);
            return null;
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                daemon(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            byte[] head = readHead(client.getInputStream());
            String first = new String(head, StandardCharsets.ISO_8859_1);
            if (first.startsWith("CONNECT ")) {
                String hostPort = first.substring(8, first.indexOf(' ', 8));
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                if (tls == null) {
                    client.close();
                    return;
                }
                String host = hostPort.contains(":") ? hostPort.substring(0, hostPort.indexOf(':')) : hostPort;
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, host, client.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                pipe(ssl, new byte[0]);
            } else {
                pipe(client, head);
            }
        } catch (IOException e) {
            close(client);
        }
    }

    /** The request head up to and including the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int state = 0;
        while (state < 4 && (b = in.read()) != -1) {
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
        }
        return head.toByteArray();
    }

    /** Copies both ways between the client and the HttpServer until either side closes. */
    private void pipe(Socket client, byte[] prefix) throws IOException {
        Socket server = new Socket("localhost", target);
        server.getOutputStream().write(prefix);
        daemon(() -> copy(server, client));
        copy(client, server);
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "backend-pipe");
        t.setDaemon(true);
        t.start();
    }
}
