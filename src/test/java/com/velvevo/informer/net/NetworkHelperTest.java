/*
 * Tests three pieces of NetworkHelper directly. It builds the device info string from the network
 * operator, fetches a URL as a string with gzip decoding and null on a non-200 status, and checks
 * the TLS socket factory's host name check against a local handshake-only listener. gzipServer is
 * public so other tests can start the same server. Both networked tests close their server or
 * listener in a finally block.
 */
package com.velvevo.informer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.apache.http.impl.client.AbstractHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    /** A local server: /news answers gzip to a client that asks for it, any other path 404. */
    public static HttpServer gzipServer() throws Exception {
        // Port 0 lets the system pick a free loopback port; callers read it back through
        // getAddress and must stop the server themselves.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            // The body is compressed only when the request advertises gzip, so a 200 here also
            // shows that the client asked for it; every other path or request keeps the 404 and
            // the plain body.
            if (exchange.getRequestURI().getPath().equals("/news") && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write("[{\"id\":3}]".getBytes(StandardCharsets.UTF_8));
                }
                body = zipped.toByteArray();
                status = 200;
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The length passed is the exact byte count of the body, compressed or not, so the
            // client receives a fixed Content-Length rather than chunked data.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void deviceInfoSplitsTheNetworkOperatorIntoMccAndMnc() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A five-character operator splits into three digits of mcc and two of mnc, so 25001 gives
        // 250 and 01; a three-character operator cannot be split, and both values become -1.
        shadowOf(telephony).setNetworkOperator("25001");
        assertTrue(NetworkHelper.buildDeviceInfo(app).contains("mcc=\"250\"; mnc=\"01\";"));
        shadowOf(telephony).setNetworkOperator("250");
        assertTrue(NetworkHelper.buildDeviceInfo(app).contains("mcc=\"-1\"; mnc=\"-1\";"));
    }

    @Test
    public void gzipAnswersAreDecodedAndOtherStatusesGiveNull() throws Exception {
        HttpServer server = gzipServer();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A fresh client gets back the decoded JSON text, so fetchString has to undo the gzip
            // encoding itself.
            assertEquals("[{\"id\":3}]", NetworkHelper.fetchString(NetworkHelper.createHttpClient(), base + "/news"));
            AbstractHttpClient client = NetworkHelper.createHttpClient();
            // One client is reused with a 2000 ms wait for a pooled connection. Three 404s in a
            // row return null, and the success that follows shows those error answers did not
            // leave connections held.
            client.getParams().setLongParameter("http.conn-manager.timeout", 2000);
            for (int i = 0; i < 3; i++) {
                assertNull(NetworkHelper.fetchString(client, base + "/missing"));
            }
            assertEquals("[{\"id\":3}]", NetworkHelper.fetchString(client, base + "/news"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void layeredSocketsAreRefusedForAHostTheCertificateDoesNotName() throws Exception {
        // the stand-in server's key, whose certificate the test JVM trusts (pom.xml)
        SSLContext context = StubServers.tlsContext(Paths.get("stubs/server/data"));
        // Loopback listener on a system-chosen port with a backlog of 2.
        ServerSocket listener = context.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // The background acceptor completes a handshake on each connection and ignores failed
        // handshakes; it leaves the loop only after the listener has been closed.
        new Thread(() -> {
            while (true) {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    s.startHandshake();
                } catch (IOException e) {
                    if (listener.isClosed()) {
                        return;
                    }
                }
            }
        }).start();
        try {
            // Loading with null creates an empty key store, so the factory is given no entries of
            // its own.
            KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
            empty.load(null, null);
            NetworkHelper.TlsSocketFactory factory = new NetworkHelper.TlsSocketFactory(empty);
            int port = listener.getLocalPort();
            // createSocket layers TLS over an already connected plain socket. A host the server
            // certificate names completes and closes normally, while other.example must raise
            // SSLException before fail is reached.
            factory.createSocket(new Socket(InetAddress.getLoopbackAddress(), port), "news.example", port, true).close();
            try {
                factory.createSocket(new Socket(InetAddress.getLoopbackAddress(), port), "other.example", port, true).close();
                fail();
            } catch (SSLException expected) {
            }
        } finally {
            // Closing the listener makes accept throw, and the acceptor thread then sees isClosed
            // and returns.
            listener.close();
        }
    }
}
