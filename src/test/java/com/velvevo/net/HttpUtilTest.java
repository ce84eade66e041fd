package com.velvevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velvevo.informer.net.NetworkHelperTest;

import org.junit.Test;

import java.io.IOException;

public class HttpUtilTest {

    @Test
    public void gzipAnswersAreDecodedAndOtherStatusesThrow() throws Exception {
        HttpServer server = NetworkHelperTest.gzipServer();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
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
}
