/*
 * Starts downloads of a URL to a save path, optionally reporting through an ICallbackControl, and
 * stops one by its long id.
 */
package com.velvevo.updater.downloader;

/**
 * A way to fetch a file: the system DownloadManager ({@link AndroidDownloader}) or plain HTTP
 * ({@link OwnDownloader}).
 */
public interface IDownloader {
	long requestDownload(String url, String savePath);

	long requestDownload(String url, String savePath, ICallbackControl callback);

	void stopDownload(long id);
}
