/*
 * Exercises HttpUtil's fetch helpers against the gzip server from NetworkHelperTest. A 200 answer
 * must come back decoded as text, and a 404 must surface as an IOException carrying the status.
 * The second test reuses one client across three rounds, so error answers that kept their
 * connections would stall the third round.
 */
package com.velvevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velvevo.informer.net.NetworkHelperTest;

import org.junit.Test;

import java.io.IOException;

import org.apache.http.impl.client.AbstractHttpClient;

public class HttpUtilTest {

    @Test
    public void gzipAnswersAreDecodedAndOtherStatusesThrow() throws Exception {
        HttpServer server = NetworkHelperTest.gzipServer();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // fetchString returns the body of /news already unpacked as the JSON text.
            assertEquals("[{\"id\":3}]", HttpUtil.fetchString(HttpUtil.createClient(), base + "/news"));
            try {
                HttpUtil.fetchString(HttpUtil.createClient(), base + "/missing");
                fail();
            } catch (IOException e) {
                assertEquals("Status code = 404", e.getMessage());
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * The timeout turns a request stuck waiting for a free connection into a failure instead of a
     * hang.
     */
    @Test(timeout = 20000)
    public void errorAnswersGiveTheirConnectionsBack() throws Exception {
        HttpServer server = NetworkHelperTest.gzipServer();
        try {
            String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
            AbstractHttpClient client = HttpUtil.createClient();
            // the client keeps two connections to a host; a third request waits for one to come back
            for (int i = 0; i < 3; i++) {
                // With -1 and null, fetchEntity returns null for the 404 instead of throwing as
                // fetchString does; both must still hand the connection back.
                assertNull(HttpUtil.fetchEntity(client, missing, -1, null));
                try {
                    HttpUtil.fetchString(client, missing);
                    fail();
                } catch (IOException e) {
                    assertEquals("Status code = 404", e.getMessage());
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
