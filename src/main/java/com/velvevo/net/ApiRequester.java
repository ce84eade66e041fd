/*
 * Pairs positional arguments with an endpoint's key names and has the signer build a URL from
 * them. For fetchArray, that URL is then read through the shared HttpUtil client and parsed as a
 * JSON array. When a success key is set, the array comes from that key of a JSON object. Failures
 * surface as ApiException with codes 1 to 5.
 */
package com.velvevo.net;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequester {
	/**
	 * Indexed as endpoints[i][0][0] for the base endpoint string and endpoints[i][1] for the
	 * parameter names; slot 0 serves fetchArray and slot 1 serves fetchRaw.
	 */
	private final String[][][] endpoints;
	private RequestSigner signer;
	private String successKey;
	public ApiRequester(final String[][][] endpoints, final RequestSigner signer, final String successKey) {
		this.endpoints = endpoints;
		this.signer = signer;
		this.successKey = successKey;
	}
	private static String fetchText(final String url) throws ApiException {
		try {
			return HttpUtil.fetchString(HttpUtil.getClient(), url);
		} catch(IOException e) {
			e.printStackTrace();
			// Replaces the shared client after an I/O failure so later calls start with a fresh
			// connection pool.
			HttpUtil.resetClient();
			throw new ApiException("Network issue", 3, e);
		}
	}
	private static HashMap<String,String> buildParams(final String[] keys, final String[] args) throws ApiException {
		// Returns null when there are no keys, which tells sign to use only the parameters taken
		// from the endpoint.
		if(keys.length == 0) return null;
		if(keys.length != args.length) throw new ApiException("Wrong API call", 4);
		final HashMap<String,String> params = new HashMap<String,String>();
		for(int i = 0; i < keys.length; i++)
			params.put(keys[i], args[i]);
		return params;
	}
	private JSONObject parseObject(final String endpoint) throws ApiException {
		String response = fetchText(endpoint);
		if(TextUtils.isEmpty(response) || response.equals("[]"))
			throw new ApiException("No data error response [" + response + "]", 5);
		try {
			final JSONObject json = new JSONObject(response);
			if(json.has(successKey))
				return json;
		} catch(JSONException e) {
			throw new ApiException("Unknown format of response [" + response + "]", 2);
		}
		throw new ApiException("No success [" + response + "]", 2);
	}
	public final JSONArray fetchArray(final String[] args) throws ApiException {
		final String[][] endpoint = endpoints[0];
		try {
			if(successKey != null)
				return parseObject(signer.sign(endpoint[0][0], buildParams(endpoint[1], args))).getJSONArray(successKey);
			return new JSONArray(fetchText(signer.sign(endpoint[0][0], buildParams(endpoint[1], args))));
		} catch(final JSONException e) {
			throw new ApiException("Unknown array format", 1);
		}
	}
	public final String fetchRaw(final String[] args) throws ApiException {
		final String[][] endpoint = endpoints[1];
		return signer.sign(endpoint[0][0], buildParams(endpoint[1], args));
	}
}
