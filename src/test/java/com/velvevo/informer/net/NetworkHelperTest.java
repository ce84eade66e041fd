package com.velvevo.informer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    /** A local server: /news answers gzip to a client that asks for it, any other path 404. */
    public static HttpServer gzipServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (exchange.getRequestURI().getPath().equals("/news") && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write("[{\"id\":3}]".getBytes(StandardCharsets.UTF_8));
                }
                body = zipped.toByteArray();
                status = 200;
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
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
            assertEquals("[{\"id\":3}]", NetworkHelper.fetchString(NetworkHelper.createHttpClient(), base + "/news"));
            assertNull(NetworkHelper.fetchString(NetworkHelper.createHttpClient(), base + "/missing"));
        } finally {
            server.stop(0);
        }
    }
}
