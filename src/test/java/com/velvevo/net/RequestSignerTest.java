/*
 * Checks RequestSigner's signature through a subclass whose buildUrl joins query and signature
 * with "|". The test can then split the result and compare the signature with an MD5 computed
 * here. ApiRequesterTest reuses Signer and overrides buildUrl to aim at its own server.
 */
package com.velvevo.net;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {
    /**
     * extractParams puts the endpoint under act; the test shows that this value wins over an act
     * supplied by the caller.
     */
    static class Signer extends RequestSigner {
        Signer() {
            super("key");
        }

        @Override
        protected HashMap<String, String> extractParams(String endpoint) {
            HashMap<String, String> params = new HashMap<>();
            params.put("act", endpoint);
            return params;
        }

        @Override
        protected String buildUrl(String query, String signature) {
            return query + "|" + signature;
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Signum 1 keeps the digest positive, and %032x pads to 32 hex digits so leading zeros
        // survive.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void signsTheSortedRawPairsWithTheKey() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("mnc", "0 1");
        params.put("mcc", "250");
        params.put("act", "caller's");
        String[] url = new Signer().sign("list", params).split("\\|");
        // The signature covers the pairs sorted by key with raw values and no separators, then the
        // key: act=list, mcc=250, mnc=0 1, key. The query instead encodes the space as + and holds
        // three pairs.
        assertEquals(md5("act=listmcc=250mnc=0 1key"), url[1]);
        assertEquals(3, url[0].split("&").length);
        assertEquals(true, url[0].contains("mnc=0+1") && url[0].contains("act=list"));

        // Twenty endpoints with null params: the signature covers act and the key alone, so null
        // params count as none.
        for (int i = 0; i < 20; i++) {
            String endpoint = "e" + i;
            assertEquals(md5("act=" + endpoint + "key"), new Signer().sign(endpoint, null).split("\\|")[1]);
        }
    }
}
