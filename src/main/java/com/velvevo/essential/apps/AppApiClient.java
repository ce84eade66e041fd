/*
 * Fetches the app catalogue and the details of a single app from a signed HTTP API through
 * ApiRequester. ApiRequest supplies the signing key, the URL layout and the action parameter.
 * getAppList turns the JSON array into AppItem objects, and getAppInfo returns the raw response
 * text.
 */
package com.velvevo.essential.apps;

import com.velvevo.net.ApiException;
import com.velvevo.net.ApiRequester;
import com.velvevo.net.RequestSigner;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class AppApiClient {
	  /**
	   * Each entry pairs an action name with its parameter names, and the value arrays passed
	   * below follow the same order.
	   */
	  private static final String[][][] endpoints = { 
		  { { "list" }, { "mcc", "mnc" } }, 
		  { { "get_app" }, { "app_id", "hash" } } };

	  private ApiRequester client = new ApiRequester(endpoints, new ApiRequest(), "response");

	  public final ArrayList<AppItem> getAppList(String mcc, String mnc) throws ApiException {
		  JSONArray array = this.client.fetchArray(new String[] { mcc, mnc });
		  int count = array.length();
		  ArrayList apps = new ArrayList(count);
		  // Items are added in reverse order of the response.
		  for (int j = 0; j < count; j++)
			  try {
				  // With count 3, j = 0 reads index 2 and j = 2 reads index 0. One malformed item
				  // aborts the whole list with an ApiException of code 2 that wraps the
				  // JSONException.
				  apps.add(new AppItem(array.getJSONObject(count - j - 1)));
			  } catch (JSONException e) {
				  throw new ApiException("App list parsing error", 2, e);
			  }
		  return apps;
	  }

	  public final String getAppInfo(String appId, String hash) throws ApiException {
		  return this.client.fetchRaw(new String[] { appId, hash });
	  }

	  static final class ApiRequest extends RequestSigner {
		  protected ApiRequest() {
			  super("YOUR_SIGNING_KEY");
		  }

		  @Override
		  public final String buildUrl(String query, String signature) {
			  // The signature goes last, after the full query string.
			  return new StringBuffer("https://apps.store.example/api/entry.php?")
			  .append(query).append("&sig=").append(signature).toString();
		  }

		  @Override
		  public final HashMap<String, String> extractParams(String action) {
			  HashMap params = new HashMap();
			  // The action name is sent as the act parameter.
			  params.put("act", action);
			  return params;
		  }
	  }
}
