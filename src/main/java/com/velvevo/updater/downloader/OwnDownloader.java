/*
 * Downloads files over HTTP, either blocking on the caller's thread or through a queue of worker
 * threads that report to an ICallbackControl. Only the head of mList ever runs, and each worker
 * ends in finishDownload, whose removeThread call lets checkLoads start the next one. List changes
 * are synchronized on the singleton, while each worker's run is synchronized on the worker itself.
 */
package com.velvevo.updater.downloader;

import android.os.RemoteException;

import com.velvevo.net.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;

public class OwnDownloader implements IDownloader {
	private static final String TAG = "IDownloader";

	private final ArrayList<DownloadThread> mList = new ArrayList<DownloadThread>();

	private static OwnDownloader sDownloader;

	/**
	 * Creates the shared instance lazily and resets the HttpUtil client only on that first
	 * creation.
	 */
	public static synchronized OwnDownloader getInstance() {
		if (sDownloader == null) {
			HttpUtil.resetClient();
			sDownloader = new OwnDownloader();
		}

		return sDownloader;
	}

	private int idCounter;

	/**
	 * Returns 0 on success and 1 on failure or exception. Because the method is synchronized, it
	 * holds the downloader lock for the whole transfer, so queue calls and finishing workers wait
	 * until it returns.
	 */
	@Override
	public synchronized long requestDownload(String url, String filePath) {
		HttpUtil.resetClient();

		boolean result = false;

		try {
			result = HttpUtil.downloadToPath(HttpUtil.getClient(), url, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (result ? 0 : 1);
	}

	/**
	 * Looks only at the head of the list. An unstarted head is started, and an interrupted or dead
	 * one is removed; removeThread then calls back here so the next entry runs.
	 */
	private synchronized void checkLoads() {
		if (mList.size() == 0) {
			return;
		}

		final DownloadThread thread = mList.get(0);
		if (!thread.started && !thread.isAlive()) {
			thread.start();
		} else if (thread.isInterrupted() || !thread.isAlive()) {
			removeThread(thread);
		}
	}

	private synchronized void removeThread(DownloadThread thread) {
		mList.remove(thread);
		checkLoads();
	}

	/**
	 * Returns an id that counts up from 1. onStart and onProgress(0) are sent at once, and the
	 * worker sends onStart again when it runs.
	 */
	@Override
	public synchronized long requestDownload(String url, String filePath,
			ICallbackControl callback) {
		idCounter++;
		final DownloadThread thread = new DownloadThread(callback, url, filePath, idCounter);
		try {
			callback.onStart();
			callback.onProgress(0);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		mList.add(thread);

		// Only a worker added to an empty list is started here; later ones wait until earlier
		// workers are removed.
		if (mList.size() == 1) {
			checkLoads();
		}

		return idCounter;
	}

	/**
	 * Reports onFinish(false, 1) and removes the worker, which may start the next one while the
	 * stopped thread is still leaving its read loop. An unknown id is ignored.
	 */
	@Override
	public synchronized void stopDownload(long downloadId) {
		for (int i = 0; i < mList.size(); i++) {
			DownloadThread thread = mList.get(i);
			if (thread.downloadId == downloadId) {
				thread.started = false;
				thread.interrupt();
				finishDownload(thread.callback, false, false, thread);
				checkLoads();
				return;
			}
		}
	}

	/**
	 * Without an error the code is 0 or 1 according to result; with an error it is -1. Removal
	 * follows even if the callback throws RemoteException.
	 */
	private void finishDownload(ICallbackControl callback, boolean result,
			boolean error, DownloadThread thread) {
		if (!error) {
			try {
				callback.onFinish(result, result ? 0 : 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			try {
				callback.onFinish(result, -1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		removeThread(thread);
	}

	final class DownloadThread extends Thread {
		final ICallbackControl callback;
		private final String url;
		private final String filePath;
		public final int downloadId;
		public boolean started;

		public DownloadThread(ICallbackControl callback, String url,
				String filePath, int id) {
			this.callback = callback;
			this.url = url;
			this.filePath = filePath;
			this.downloadId = id;
		}

		@Override
		public final synchronized void run() {
			if (started) {
				return;
			}

			started = true;

			try {
				callback.onStart();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			// Each download takes a fresh client and creates one if HttpUtil has none.
			HttpUtil.resetClient();
			AbstractHttpClient client = HttpUtil.getClient();
			if(client == null) {
				client = HttpUtil.createClient();
			}

			// receives the expected content length
			final int[] contentLength = new int[1];

			HttpEntity httpEntity = HttpUtil.fetchEntity(client, url, -1, contentLength);

			if (httpEntity == null) {
				finishDownload(callback, false, true, this);
				return;
			}

			InputStream inStream = null;

			try {
				inStream = httpEntity.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (inStream == null) {
				finishDownload(callback, false, true, this);
				return;
			}

			FileOutputStream out = null;

			try {
				final int total = contentLength[0];

				byte[] buff = new byte[4096];

				int bytesRead;

				out = new FileOutputStream(new File(filePath));

				final Thread currentThread = Thread.currentThread();

				int fileSize = 0;

				int reportedSize = 0;

				while ((bytesRead = inStream.read(buff)) > 0) {
					// stopDownload has already reported and removed this worker, so an interrupt
					// leaves without a further callback.
					if (currentThread.isInterrupted()) {
						return;
					}

					fileSize += bytesRead;

					out.write(buff, 0, bytesRead);

					// report progress roughly every 1/25 of the total size
					if (fileSize - reportedSize > total / 25) {
						// With total 100000 the step is 4000, so the first 4096-byte read is
						// reported and then each time more than 4000 further bytes arrive. A total
						// of 0 makes the step 0, so every read is reported.
						try {
							callback.onProgress(fileSize > 0 ? fileSize : 0);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						reportedSize = fileSize;
					}
				}

				closeAll(inStream, out, httpEntity);

				// Success needs the byte count to equal the expected length exactly; any other
				// count reports onFinish(false, 1).
				if (!currentThread.isInterrupted()) {
					finishDownload(callback, fileSize == total, false, this);
				}

			} catch (Exception e) {
				e.printStackTrace();
				closeAll(inStream, out, httpEntity);
				finishDownload(callback, false, true, this);
			} finally {
				closeAll(inStream, out, httpEntity);
			}
		}

		@Override
		public final String toString() {
			return super.toString() + " " + url;
		}

		/**
		 * Skips nulls and ignores IOException, so the end of the loop, the catch block and finally
		 * can each call it.
		 */
		private void closeAll(InputStream inStream, FileOutputStream out, HttpEntity httpEntity) {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					// ignore
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}

			if (httpEntity != null) {
				try {
					httpEntity.consumeContent();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
