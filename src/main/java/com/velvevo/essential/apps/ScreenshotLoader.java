/*
 * Downloads an app's screenshots through the updater service's ILoadClient, pairing each URL with
 * the local path at the same index. The constructor turns relative names into full URLs and sizes
 * requestIds to match. startLoading then requests every file that is not yet on disk and registers
 * the helper's callback for each request.
 */
package com.velvevo.essential.apps;

import android.os.RemoteException;

import com.velvevo.updater.service.ILoadClient;
import com.velvevo.updater.service.LoadHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ScreenshotLoader {
	public int loadCount;
	public final List<String> files;
	private boolean started;
	private static final String TAG = "c";
	public final String[] urls;
	public final int[] requestIds;

	public ScreenshotLoader(String[] screens, List<String> paths) {
		// Relative screenshot names are turned into full URLs in place.
		if (screens != null) {
			for (int i = 0; i < screens.length; i++) {
				if (!(screens[i].contains("http://apps.store.example/")))
					screens[i] = ("http://apps.store.example//upload/appclub_screenshots/" + screens[i]);
			}

		}

		urls = screens;
		files = paths;
		int count = 0;

		if (urls != null)
			count = urls.length;
		requestIds = new int[count];
		StringBuilder builder = new StringBuilder();
		builder.append("urls = ").append(Arrays.toString(urls));
		builder.toString();
		builder = new StringBuilder();
		builder.append("files length=").append(files.size())
				.append(" ").append(files);
		builder.toString();
	}

	public final void startLoading(LoadHelper helper) {
		ILoadClient client;

		client = helper.getClient();
		// A null client returns without setting started, so a later call can retry. Once a client
		// exists, loading runs at most once, even when urls is null.
		if ((client == null) || (started == true))
			return;
		started = true;
		StringBuilder builder = new StringBuilder();
		builder.append("starting loading screenshots ").append(
				Arrays.toString(urls)).toString();
		if (urls == null)
			return;
		for (int i = 0;; i++) {
			if (i >= urls.length)
				return;
			// paths needs at least as many entries as urls, or get throws
			// IndexOutOfBoundsException. Files already on disk are skipped and keep request id 0.
			if (new File(files.get(i)).exists())
				continue;
			try {
				requestIds[i] = client
						.doLoadContent(urls[i], files.get(i));
				client.registerCallback(
						helper.mCallbackStub, requestIds[i]);
			} catch (RemoteException e) {
				// A failed remote call is only printed, and the loop goes on to the next
				// screenshot.
				e.printStackTrace();
			}

		}

	}
}
