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

	public static synchronized OwnDownloader getInstance() {
		if (sDownloader == null) {
			HttpUtil.resetClient();
			sDownloader = new OwnDownloader();
		}

		return sDownloader;
	}

	private int idCounter;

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

	private synchronized void checkLoads() {
		if (mList.size() == 0) {
			return;
		}

		final DownloadThread lt = mList.get(0);
		if (!lt.started && !lt.isAlive()) {
			lt.start();
		} else if (lt.isInterrupted() || !lt.isAlive()) {
			fin(lt);
		}
	}

	private synchronized void fin(DownloadThread lt) {
		mList.remove(lt);
		checkLoads();
	}

	@Override
	public synchronized long requestDownload(String url, String filePath,
			ICallbackControl callback) {
		idCounter++;
		final DownloadThread lt = new DownloadThread(callback, url, filePath, idCounter);
		try {
			callback.onStart();
			callback.onProgress(0);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		mList.add(lt);

		if (mList.size() == 1) {
			checkLoads();
		}

		return idCounter;
	}

	@Override
	public synchronized void stopDownload(long downloadId) {
		for (int i = 0; i < mList.size(); i++) {
			DownloadThread lt = mList.get(i);
			if (lt.downloadId == downloadId) {
				lt.started = false;
				lt.interrupt();
				finisher(lt.callback, false, false, lt);
				checkLoads();
				return;
			}
		}
	}

	private void finisher(ICallbackControl callback, boolean result,
			boolean error, DownloadThread th) {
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
		fin(th);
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

			HttpUtil.resetClient();
			AbstractHttpClient client = HttpUtil.getClient();
			if(client == null) {
				client = HttpUtil.createClient();
			}

			// receives the expected content length
			final int[] sizeRespont = new int[1];

			HttpEntity httpEntity = HttpUtil.fetchEntity(client, url, -1, sizeRespont);

			if (httpEntity == null) {
				finisher(callback, false, true, this);
				return;
			}

			InputStream inStream = null;

			try {
				inStream = httpEntity.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (inStream == null) {
				finisher(callback, false, true, this);
				return;
			}

			FileOutputStream out = null;

			try {
				final int total = sizeRespont[0];

				byte[] buff = new byte[4096];

				int bufferSize;

				out = new FileOutputStream(new File(filePath));

				final Thread currentThread = Thread.currentThread();

				int fileSize = 0;

				int reportedSize = 0;

				while ((bufferSize = inStream.read(buff)) > 0) {
					if (currentThread.isInterrupted()) {
						return;
					}

					fileSize += bufferSize;

					out.write(buff, 0, bufferSize);

					// report progress roughly every 1/25 of the total size
					if (fileSize - reportedSize > total / 25) {
						try {
							callback.onProgress(fileSize > 0 ? fileSize : 0);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						reportedSize = fileSize;
					}
				}

				closeAll(inStream, out, httpEntity);

				if (!currentThread.isInterrupted()) {
					finisher(callback, fileSize == total, false, this);
				}

			} catch (Exception e) {
				e.printStackTrace();
				closeAll(inStream, out, httpEntity);
				finisher(callback, false, true, this);
			} finally {
				closeAll(inStream, out, httpEntity);
			}
		}

		@Override
		public final String toString() {
			return super.toString() + " " + url;
		}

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
