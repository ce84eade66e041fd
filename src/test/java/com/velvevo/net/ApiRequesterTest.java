/*
 * Drives ApiRequester against a local HTTP server whose reply body the test swaps between
 * requests, and checks which ApiException errorCode each bad answer yields. The requester is built
 * with one endpoint, list, taking mcc and mnc, and with a signer whose URL points at the server.
 * The whole path of fetchArray, from arguments through the signed request to the parsed array,
 * therefore runs for real.
 */
package com.velvevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequesterTest {
    /**
     * Body served for the next request; volatile because the server answers on its own thread
     * while the test thread writes it.
     */
    private static volatile String body;

    /**
     * Returns the errorCode of the ApiException that fetchArray throws; if the call succeeds,
     * fails the test naming the body. The return of 0 is never reached.
     */
    private static int code(ApiRequester requester, String... args) {
        try {
            requester.fetchArray(args);
        } catch (ApiException e) {
            return e.errorCode;
        }
        fail("no error for [" + body + "]");
        return 0;
    }

    @Test
    public void errorCodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 as "no body"; 0 would instead announce a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api?";
        try {
            ApiRequester requester = new ApiRequester(new String[][][] {{{"list"}, {"mcc", "mnc"}}},
                    new RequestSignerTest.Signer() {
                        @Override
                        protected String buildUrl(String query, String signature) {
                            return base + query + "&sig=" + signature;
                        }
                    }, "response");
            body = "{\"response\":[1,2]}";
            assertEquals(2, requester.fetchArray(new String[] {"250", "01"}).length());
            // One argument where the endpoint names two parameters gives code 4.
            assertEquals(4, code(requester, "250"));
            body = "";
            // An empty body and a JSON array lacking the response object both give 5.
            assertEquals(5, code(requester, "250", "01"));
            body = "[]";
            assertEquals(5, code(requester, "250", "01"));
            body = "<html>";
            // Text that is not JSON and an object holding only an error both give 2.
            assertEquals(2, code(requester, "250", "01"));
            body = "{\"error\":\"bad signature\"}";
            assertEquals(2, code(requester, "250", "01"));
        } finally {
            server.stop(0);
        }
    }
}
