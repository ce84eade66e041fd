/*
 * Installs the package when DownloadManager broadcasts a completion: onReceive looks up the
 * finished request's local file URI and passes that file to ApkUtils.installApk.
 */
package com.velvevo.updater.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velvevo.updater.ApkUtils;

import java.io.File;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

	public static final String EXTRA_FILENAME_URI = "filename_uri";
	public static final String ACTION_COMPLETE = DownloadManager.ACTION_DOWNLOAD_COMPLETE;

	/**
	 * Returns the local URI only when the status is successful or the reason is
	 * ERROR_FILE_ALREADY_EXISTS. When the id matches no row, the result is null. The cursor is
	 * always closed.
	 */
	public static Uri queryDownloadFileName(long requestId, DownloadManager dm) {
		Uri fileUri = null;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(requestId);
		int status = 0;
		int reason = 0;
		Cursor c = dm.query(query);
		if (c != null) {
			if (c.moveToFirst()) {
				if (c.getCount() > 0) {
					fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) != null ? Uri.parse(c
							.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))) : null;
					status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return status == DownloadManager.STATUS_SUCCESSFUL || reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS ? fileUri : null;
	}

	public DownloadBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (dm == null) {
			return;
		}
		// A missing extra defaults to 0; if no usable file is found, the method returns and
		// nothing is installed.
		final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		Uri uri = queryDownloadFileName(id, dm);
		if (uri == null) {
			return;
		}
		ApkUtils.installApk(context, new File(uri.getPath()));
	}
}
