/*
 * Builds signed request URLs: subclasses supply the endpoint's own parameters and the final URL
 * format, and sign merges these with the call arguments. The signature is the hex MD5 digest of
 * every key=value pair in sorted key order, joined with no separators and followed by the secret.
 */
package com.velvevo.net;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class RequestSigner {
	private MessageDigest digest;
	private String secret;
	protected RequestSigner(final String secret) {
		try {
			this.secret = secret;
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			new StringBuilder("No MD5 algorithm Exception: ").append(e);
		}
	}
	private static String toQueryString(final HashMap<String,String> params) {
		final StringBuffer query = new StringBuffer();
		new StringBuilder("urlParameters: ").append(params);
		for (Map.Entry<String, String> pair : params.entrySet()) {
			// Values are URL-encoded here but signed unencoded in sign; because the map is a
			// HashMap, the order of pairs in the query is unspecified.
			query.append(pair.getKey()).append("=").append(URLEncoder.encode(pair.getValue())).append("&");
		}
		int length = query.length();
		// Drops the trailing ampersand; an empty map gives an empty string.
		if (length > 0)
			query.deleteCharAt(length - 1);
		return query.toString();
	}
	private static String toHex(final byte[] md5bytes) {
		StringBuffer md5hex = new StringBuffer("");
		int i;
		for (i = 0; i < md5bytes.length; ++i) {
			int b = 0xFF & md5bytes[i];
			// Adding 0x100 forces three hex digits, so dropping the first one keeps a leading
			// zero; for example, byte 0x0A gives 10a and then 0a.
			md5hex.append(Integer.toString(b + 0x100, 16).substring(1));
		}
		return md5hex.toString();
	}
	protected abstract HashMap<String,String> extractParams(final String endpoint);
	protected abstract String buildUrl(final String query, final String signature);
	final String sign(final String endpoint, final HashMap<String,String> params) {
		final HashMap<String,String> urlParams = extractParams(endpoint);
		final HashMap<String,String> signParams;
		if(params != null) {
			// Endpoint parameters overwrite call arguments that share a key, and the caller's map
			// is modified in place.
			params.putAll(urlParams);
			signParams = params;
		} else
			signParams = urlParams;
		final Vector<String> paramkeys = new Vector<String>(signParams.keySet());
		Collections.sort(paramkeys);
		final StringBuffer sdata = new StringBuffer();
		final Iterator<String> keys = paramkeys.iterator();
		while(keys.hasNext()) {
			final String key = keys.next();
			sdata.append(key).append('=').append(signParams.get(key));
		}
		sdata.append(secret);
		final String signature = toHex(digest.digest(sdata.toString().getBytes()));
		return buildUrl(toQueryString(signParams), signature);
	}
}
