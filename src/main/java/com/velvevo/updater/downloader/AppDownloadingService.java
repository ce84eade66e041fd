/*
 * Hosts AppDownloader as a service that is both bound and started, and chooses the transport each
 * entry uses. A bind also starts the service so it outlives its clients; it counts bindings and
 * applies the user agent and pause flag from the intent. Unbinding resets the count and resumes
 * downloads. When the queue empties, AppDownloader calls mWizardEnd, which stops the service only
 * if no bindings remain. On destroy, the recorded paths go to an alarm that sends ACTION_CLEAN
 * back an hour later to delete them.
 */
package com.velvevo.updater.downloader;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.net.HttpUtil;
import com.velvevo.updater.R;

import java.io.File;
import java.util.ArrayList;

public class AppDownloadingService extends Service {
	private static final String TAG = "AppDownloadingService";

	public static final String EXTRA_START = "start";

	public static final String EXTRA_REMOVELIST = "removelist";
	public static final String EXTRA_AGENT = "User-Agent";

	public static final String ACTION_CLEAN = "com.velvevo.updater.downloader.ACTION_CLEAN";
	/**
	 * 1000 × 60 × 60 = 3,600,000 ms, one hour.
	 */
	private static final int DELAY_CLEAN = 1000 * 60 * 60;

	private AppDownloader mBinder;

	/**
	 * Incremented on bind and rebind; reset to 0 by any unbind.
	 */
	private int numBindings;

	public AppDownloadingService() {
		Log.d(TAG, "onCreate create service " + this);
	}

	/**
	 * Deletes each path on a best-effort basis; a false return from delete is ignored, and a null
	 * or empty list does nothing.
	 */
	private void clean(ArrayList<String> filesForRemove) {
		if (filesForRemove != null && !filesForRemove.isEmpty()) {
			for (String f : filesForRemove) {
				try {
					new File(f).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static IDownloader getDownloader(Context context) {
		// The DownloadManager transport is used only if a trial request with a destination in the
		// public Downloads folder enqueues without an exception. That request is removed at once
		// and its file deleted. Any failure, a null context or an API level below Gingerbread
		// falls back to OwnDownloader.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (context == null) {
				return OwnDownloader.getInstance();
			}
			DownloadManager dm = null;
			try {
				dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				// проверим доступно ли сохранение во временную папку
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://www.google.com"));
				File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						+ "/test");
				request.setDestinationUri(Uri.fromFile(tmp));
				long requestId = dm.enqueue(request);
				dm.remove(requestId);
				tmp.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
				return OwnDownloader.getInstance();
			}
			return AndroidDownloader.getInstance(context);
		} else {
			return OwnDownloader.getInstance();
		}
	}

	private void initBinder() {
		if (mBinder == null) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.drawable.icon);
			// The result is discarded here; each entry calls getDownloader again when it starts.
			getDownloader(this);
			mBinder = new AppDownloader(this);
			mBinder.setFinishInterface(mWizardEnd);
		}
	}

	private void setCleanAlarm() {
		if (mBinder == null || mBinder.mFiles.isEmpty()) {
			return;
		}
		Log.v(TAG, "setCleanAlarm " + mBinder.mFiles);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent();
		i.setComponent(new ComponentName(this, AppDownloadingService.class));
		i.setAction(ACTION_CLEAN);
		// A type based on hashCode makes this instance's intent distinct for PendingIntent
		// matching, and FLAG_CANCEL_CURRENT replaces an earlier alarm with an equal intent.
		i.setType("" + hashCode());
		ArrayList<String> filesForRemove = new ArrayList<String>();
		filesForRemove.addAll(mBinder.mFiles);
		i.putStringArrayListExtra(EXTRA_REMOVELIST, filesForRemove);
		PendingIntent p = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY_CLEAN, p);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Starting the service with the bind extras keeps it running after the last unbind and
		// passes those extras to onStartCommand.
		Intent i = new Intent(getApplicationContext(), AppDownloadingService.class);
		i.putExtras(intent);
		getApplicationContext().startService(i);
		++numBindings;
		Log.i(TAG, "onBind " + intent + " " + numBindings);
		Log.i(TAG, "\tonBind extras=" + intent.getExtras());
		initBinder();
		boolean wizardMode = intent.getBooleanExtra("is_wizard", false);
		String userAgent = intent.getStringExtra(EXTRA_AGENT);
		if (!TextUtils.isEmpty(userAgent)) {
			HttpUtil.setUserAgent(userAgent);
		}
		mBinder.setUnbindDownloadMode(wizardMode);
		return mBinder.asBinder();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy " + this);
		setCleanAlarm();
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		++numBindings;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand " + startId + " intent=" + intent);
		// If an AppDownloader exists, the paths go back into mFiles and are scheduled again on the
		// next destroy; otherwise they are deleted now.
		if (intent != null && ACTION_CLEAN.equals(intent.getAction())) {
			ArrayList<String> filesForRemove = intent.getStringArrayListExtra(EXTRA_REMOVELIST);
			if (mBinder != null) {
				mBinder.mFiles.addAll(filesForRemove);
			} else {
				clean(filesForRemove);
			}
			return START_STICKY;
		}

		// A null intent, which a sticky restart can deliver, or one without EXTRA_START resumes
		// queued downloads.
		if (intent == null || !intent.hasExtra(EXTRA_START)) {
			initBinder();
			mBinder.startDownloads();
		}

		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		numBindings = 0;

		Log.i(TAG, "onUnbind intent=" + intent + " " + numBindings);
		mBinder.startDownloads();
		return true;
	}

	/**
	 * Stops the service only when no bindings remain, unregistering the DownloadManager
	 * transport's receiver first.
	 */
	private final FinishWork mWizardEnd = new FinishWork() {

		@Override
		public void finishWork() {
			if (numBindings == 0) {
				IDownloader downloader = AppDownloadingService.getDownloader(AppDownloadingService.this);
				if (downloader instanceof AndroidDownloader) {					
					((AndroidDownloader)downloader).unregisterReceiver();
				}
				getApplicationContext().stopService(new Intent(getApplicationContext(), AppDownloadingService.class));
			}
			
		}
	};

	public interface FinishWork {
		public void finishWork();
	}
}
