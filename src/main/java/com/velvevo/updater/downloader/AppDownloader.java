/*
 * Queues app package downloads behind a binder interface and installs each file once it passes
 * verification. Every download request becomes a DownloadEntry in mDownloadEntries, which asks
 * AppDownloadingService.getDownloader for a transport and receives events through its own
 * callbackStub. That stub forwards events to client callbacks and redraws the combined progress
 * notification. On finish it removes the entry, starts the next idle one through checkDownloads,
 * and verifies and installs the file. Queue state is guarded by the AppDownloader monitor and each
 * entry's callback list by locking that list. When the queue empties, checkIsLoading calls the
 * FinishWork hook so the service can stop.
 */
package com.velvevo.updater.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velvevo.updater.ApkUtils;
import com.velvevo.updater.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppDownloader extends IAppDownloader.Stub {
	private static final String TAG = "AppDownloader";

	static {
		// Creates the download directory once, when the class loads; any exception is only printed
		// and class loading goes on.
		try {
			new File(Environment.getExternalStorageDirectory() + ApkUtils.downloadDir).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so a replacement chosen by any constructor call stays in effect for every later
	 * instance.
	 */
	private static int idNotification = R.drawable.icon;

	/**
	 * One queued request: its Info, the client callbacks waiting on it, and the transport and
	 * request id while a transfer runs. A non-null downloader is what marks the entry as
	 * downloading.
	 */
	final class DownloadEntry {
		final Info info;
		final ArrayList<ICallbackControl> callbacks = new ArrayList<ICallbackControl>();

		IDownloader downloader;
		long requestId;

		public DownloadEntry(final Info info, ICallbackControl callback) {
			this.info = info;
			// -1 marks an entry that has not started; notifications() clamps the negative byte
			// count this produces to 0, e.g. size 2000 at -1% gives -20, counted as 0.
			this.info.setPercentDownload(-1);
			callbacks.add(callback);
		}

		/**
		 * Client callbacks hear start and progress only while the entry still holds a downloader,
		 * so events arriving after removeDownload cleared it are dropped.
		 */
		private final ICallbackControl.Stub callbackStub = new ICallbackControl.Stub() {

			@Override
			public final void onStart() {
				Log.d(TAG, "onDownloadStarted " + info);
				if (downloader != null) {
					synchronized (callbacks) {
						for (ICallbackControl callback : callbacks) {
							try {
								callback.onStart();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// While paused, checkDownloads starts nothing, but its checkIsLoading call still
				// signals the finisher if the queue is empty.
				if(mDownloadsPaused) {
					checkDownloads();
				}
				notifications();
				// Set after notifications(), so that update still counts this entry with its
				// previous percent.
				info.setPercentDownload(0);
			}

			@Override
			public final void onProgress(int bytes) {
				Log.d(TAG, "onDownloadProgressUpdate bytes=" + bytes + " " + info);
				if (downloader != null) {
					synchronized (callbacks) {
						for (ICallbackControl callback : callbacks) {
							try {
								callback.onProgress(bytes);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Truncated percent of the expected size, e.g. 512 bytes of 2048 gives 25.
				info.setPercentDownload((int) ((double) bytes * (100.0 / (double) info.getSize())));
				notifications();
			}

			@Override
			public final void onFinish(boolean ok, int error) {
				Log.d(TAG, "onDownloadFinished " + ok + " " + info);
				// finished and a null downloader must be set before removeDownload, so removal
				// neither calls stopDownload nor clears the callbacks that the loop below still
				// reports to.
				info.setPercentDownload(100);
				finished = true;
				downloader = null;
				removeDownload(DownloadEntry.this);
				checkDownloads();
				boolean verified = verify();
				notifications();
				// Cancels this entry's own notification, which is keyed by its icon id just as
				// notificationEntries posts it.
				if (getNotification() != null) {
					((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getNotification().icon);
				}
				synchronized (callbacks) {
					for (ICallbackControl callback : callbacks) {
						try {
							// A transfer that reported success but failed verification is reported
							// as error 101, and clients get the verification result, not ok, as
							// the success flag.
							int errorCode = error;
							if (ok && !verified) {
								errorCode = 101;
							}
							callback.onFinish(verified, errorCode);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				// After the final report the list is empty, so an entry that is queued again needs
				// its callbacks re-added.
				callbacks.clear();

			}

		};
		private boolean verified;
		private Notification notification;
		boolean finished;

		/**
		 * Accessors lock the entry because binder threads and transport callbacks both read and
		 * replace the notification.
		 */
		public final synchronized void setNotification(Notification n) {
			notification = n;
		}
		/**
		 * Duplicates are skipped by equals, so re-registering the same callback has no effect.
		 */
		public final void addCallback(ICallbackControl callback) {
			synchronized (callbacks) {
				if (callbacks.indexOf(callback) < 0) {
					callbacks.add(callback);
				}
			}
		}

		public final boolean isDownloading() {
			return downloader != null;
		}

		/**
		 * Once finished and verified, it returns the cached true without touching the file.
		 * Otherwise ApkUtils.installIfNewer checks the expected path against the expected size and
		 * version code, and that result becomes the cached verdict. start calls this first, so a
		 * file already present can complete without any transfer.
		 */
		final boolean verify() {
			if (finished && verified) {
				return true;
			}
			String destination = ApkUtils.getDownloadPath(info.getFileName());
			verified = ApkUtils.installIfNewer(mContext, destination, info.getSize(), info.getVersionCode());
			return verified;
		}

		public final synchronized Notification getNotification() {
			return notification;
		}

		/**
		 * When the file already verifies, the entry finishes at once, is removed from the queue,
		 * and no transfer is requested.
		 */
		public final void start() {
			downloader = null;
			if (finishIfVerified()) {
				return;
			}
			downloader = AppDownloadingService.getDownloader(mContext);
			String destination = Environment.getExternalStorageDirectory() + "/" + ApkUtils.downloadDir + "/";
			String filename = info.getFileName();
			// A bare name gets the directory prefix, e.g. "a.apk" becomes the external storage
			// path plus downloadDir plus "/a.apk". A name that already contains that directory is
			// kept as is.
			if (!filename.contains(destination)) {
				filename = destination + filename;
			}
			requestId = downloader.requestDownload(info.getUrl(), filename, callbackStub);
		}

		/**
		 * Goes through callbackStub.onFinish(true, -1), which removes the entry and starts the
		 * next idle one before this returns true.
		 */
		private boolean finishIfVerified() {
			if (verify()) {
				try {
					callbackStub.onFinish(true, -1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		@Override
		public final String toString() {
			return info.toString();
		}
	}

	/**
	 * Set from the binding intent; while true, new entries are queued but not started.
	 */
	private boolean mDownloadsPaused;
	
	private final Context mContext;

	// TODO: arraymap?
	private final ArrayList<DownloadEntry> mDownloadEntries = new ArrayList<DownloadEntry>();

	private int mResIdIconNotification = -1;

	/**
	 * Replaces the static notification icon id with the "icon_18" drawable when the density and
	 * model checks match.
	 */
	public AppDownloader(Context context) {
		mContext = context;
		final DisplayMetrics dm = new DisplayMetrics();
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		if (dm.densityDpi == 120 || (dm.densityDpi == 160 && Build.MODEL.contains("LG-E40"))) {
			final int iconId = context.getResources().getIdentifier("icon_18", "drawable", context.getPackageName());
			if (iconId >= 0) {
				idNotification = iconId;
			}
		}
	}

	/**
	 * Starts at most one idle entry, the first in queue order. Nothing starts when the queue is
	 * empty (the finisher is signalled instead) or while paused.
	 */
	private synchronized void checkDownloads() {
		if (!checkIsLoading() && !mDownloadsPaused) {
			for (DownloadEntry e : mDownloadEntries) {
				if (!e.isDownloading()) {
					e.start();
					break;
				}
			}
		}
	}


	@Override
	public synchronized void cancel(Info info) {
		Log.d(TAG, "cancelDownload " + info);
		removeDownload(findDownloadEntry(info));
	}

	@Override
	public synchronized void cancelById(int id) {
		// Ids are positions in mDownloadEntries, in the same order as status(); they shift when an
		// earlier entry is removed.
		if (mDownloadEntries.size() <= id || id < 0) {
			return;
		}
		removeDownload(mDownloadEntries.get(id));
	}

	public synchronized boolean checkIsLoading() {
		// Returns true only after handing an empty queue to the finisher; with no finisher set it
		// always returns false.
		if (mDownloadEntries.isEmpty() && mFinisher != null) {
			mFinisher.finishWork();
			return true;
		}
		return false;
	}

	@Override
	public synchronized int download(Info info, ICallbackControl callback) {
		// Same path as downloadWithNotification, with a null title and intent.
		return downloadWithNotification(info, null, null, callback);
	}

	@Override
	public synchronized int downloadWithNotification(Info info, String title, Bundle intent, ICallbackControl callback) {
		// The expected path is recorded for later cleanup before any duplicate check, so even a
		// rejected request adds it.
		mFiles.add(ApkUtils.getDownloadPath(info.getFileName()));
		Log.d(TAG, "addNewDownload " + info);
		DownloadEntry entry = findDownloadEntry(info);
		// A request matched by compareTo only gains the callback. A new one whose package name is
		// already queued returns -1 and is not added. Otherwise the result is the queue size, e.g.
		// 3 when two others are queued.
		if (entry == null) {
			entry = new DownloadEntry(info, callback);
			for (DownloadEntry e : mDownloadEntries) {
				if (TextUtils.equals(e.info.getPackageName(), entry.info.getPackageName())) {
					return -1;
				}
			}
			mDownloadEntries.add(entry);
			if (!mDownloadsPaused) {
				entry.start();
			}
		} else {
			entry.addCallback(callback);
		}
		checkDownloads();
		return mDownloadEntries.size();
	}

	@Override
	public synchronized int downloadWithNotify(Info info, ICallbackControl callback, Notification notification) {
		mFiles.add(info.mPackageName);
		DownloadEntry entry = findDownloadEntry(info);
		// Unlike downloadWithNotification, there is no package-name check here. A repeated request
		// cancels the entry's old notification and replaces it with the new one.
		if (entry == null) {
			entry = new DownloadEntry(info, callback);
			entry.setNotification(notification);
			mDownloadEntries.add(entry);
			if (!mDownloadsPaused) {
				entry.start();
			}
		} else {
			if (entry.getNotification() != null) {
				((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(entry.getNotification().icon);
			}
			entry.setNotification(notification);
			entry.addCallback(callback);
		}
		checkDownloads();
		return mDownloadEntries.size();
	}

	private DownloadEntry findDownloadEntry(Info info) {
		for (DownloadEntry e : mDownloadEntries) {
			if (e.info.compareTo(info) == 0) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Collected paths are handed to a delayed cleanup alarm when the service is destroyed.
	 */
	public final HashSet<String> mFiles = new HashSet<String>();

	private AppDownloadingService.FinishWork mFinisher;
	private boolean mParamsSet;
	private Intent mIntentNotification;

	/**
	 * Posts each entry's own notification under its icon id and cancels it again straight away for
	 * finished entries. It runs inside notifications(), under this object's lock.
	 */
	private void notificationEntries() {
		NotificationManager nm = ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
		for (DownloadEntry e : mDownloadEntries) {
			if (e != null && e.getNotification() != null) {
				Notification n = e.getNotification();
				nm.notify(n.icon, e.getNotification());
				if(e.finished) {
					nm.cancel(n.icon);
				}
			}
		}
	}

	private int mProgressTotal;

	/**
	 * Sums downloaded bytes (size × percent / 100, for running entries only) against the total
	 * size of every queued entry. For example, 1000 bytes at 50% plus an idle 3000-byte entry
	 * gives 500/4000, which is 12%.
	 */
	private void notifications() {
		synchronized (this) {
			long loadsize = 0;
			long totalsize = 0;
			for (DownloadEntry e : mDownloadEntries) {
				int res = 0;
				if (e.isDownloading()) {
					double valuemax = e.info.getSize();
					int percent = e.info.getPercentDownload();
					valuemax = valuemax * ((double) percent / (double) 100);
					res = (int) valuemax;
					if (res < 0) {
						res = 0;
					}
				}
				loadsize += res;
				totalsize += e.info.getSize();
			}
			if (loadsize > totalsize) {
				loadsize = totalsize;
			}
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// With nothing queued, the summary is cancelled under both ids it may have been posted
			// with.
			if (0 == totalsize) {
				nm.cancel(R.drawable.icon);
				nm.cancel(mResIdIconNotification > 0 ? mResIdIconNotification : R.drawable.icon);
				return;
			}
			notificationEntries();
			// Without notification params, only per-entry notifications are shown.
			if (!mParamsSet) {
				return;
			}
			double value = (100 / (double) totalsize) * loadsize;
			int progress = (int) value;
			// Reposts only when the whole-number percent changes, which limits notification
			// updates.
			if (mProgressTotal == progress) {
				return;
			} else {
				mProgressTotal = progress;
			}
			Log.i("TAG", value + "%, loadsize=" + loadsize + " total=" + totalsize);
			float num = (float) totalsize / (float) SIZE_MB;
			// Sizes under 0.1 MB are shown in KB, e.g. 51200 bytes is about 0.049 MB, so it shows
			// "50.0KB"; the loaded amount uses two decimals.
			String totalText = (num < 0.1) ? String.format("%.1f", (float) totalsize / (float) SIZE_KB) + "KB"
					: String.format("%.1f", num) + "MB";
			num = (float) loadsize / (float) SIZE_MB;
			String loadedText = (num < 0.1) ? String.format("%.2f", (float) loadsize / (float) SIZE_KB) + "KB" : String.format(
					"%.2f", num) + "MB";
			String downloadSize = loadedText + "/" + totalText;
			Intent i = new Intent(mIntentNotification);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			int drawableId = mResIdIconNotification > 0 ? mResIdIconNotification : R.drawable.icon;
			mContext.setTheme(R.style.Theme);
			
			// The flag is set only on API 26 and later, so on older versions this call repeats
			// harmlessly on every update.
			if (!wasNotificationChannelSet) {
				setNotificationChannel();
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
			builder.setContentIntent(contentIntent);
			builder = builder.setSmallIcon(drawableId);
			builder.setProgress(100, progress, false);
			builder = builder.setContentText(mContext.getString(R.string.download_apps) + " " + progress + "% " + downloadSize);
			builder.setPriority(0);
			Notification n = builder.build();

			// The summary id matches the ids cancelled when the total size is 0.
			if (mResIdIconNotification > 0) {
				nm.notify(mResIdIconNotification, n);
			} else {
				nm.notify(R.drawable.icon, n);
			}
		}
	}

	@Override
	public synchronized void removeCallback(int id, ICallbackControl callback) {
		if (mDownloadEntries.size() <= id || id < 0) {
			return;
		}
		DownloadEntry e = mDownloadEntries.get(id);
		synchronized (e.callbacks) {
			if (e.callbacks.isEmpty()) {
				return;
			}
			e.callbacks.remove(callback);
		}
	}

	private static boolean wasNotificationChannelSet;
	private static final String CHANNEL_ID = "app_loading_channel";
	private static final String CHANNEL_NAME = "App Downloading";

	private void setNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			wasNotificationChannelSet = true;
		}
	}

	/**
	 * Only an entry that was actually in the queue and is still running gets its transfer stopped
	 * and its callbacks cleared; a removed idle entry receives no further events.
	 */
	private synchronized void removeDownload(DownloadEntry e) {
		Log.d(TAG, "removeDownload " + e);
		if (mDownloadEntries.remove(e)) {
			if (e.isDownloading()) {
				Log.v("AppDownloader", "stopDownload " + e.requestId);
				if (e.downloader != null) {
					e.downloader.stopDownload(e.requestId);
					e.downloader = null;
				}
				synchronized (e.callbacks) {
					e.callbacks.clear();
				}
				
			}
		}
	}

	@Override
	public synchronized void setCallback(int id, ICallbackControl callback) {
		if (mDownloadEntries.size() <= id || id < 0) {
			return;
		}
		mDownloadEntries.get(id).addCallback(callback);
	}

	public synchronized void setFinishInterface(AppDownloadingService.FinishWork wizardEnd) {
		mFinisher = wizardEnd;
	}

	@Override
	public synchronized void setNotificationsParams(Intent intent, int resId) {
		if (intent == null) {
			mParamsSet = false;
			return;
		}
		Intent i = new Intent(intent);
		Log.i(TAG, "" + i.getExtras());
		mIntentNotification = i;
		mParamsSet = true;
		mResIdIconNotification = resId;
	}

	/**
	 * Unpauses and starts the first idle entry. On an empty queue, checkDownloads runs first
	 * (possibly still paused) and can only signal the finisher.
	 */
	public synchronized void startDownloads() {
		if (mDownloadEntries.isEmpty()) {
			checkDownloads();
		}
		mDownloadsPaused = false;
		for (DownloadEntry e : mDownloadEntries) {
			if (!e.isDownloading()) {
				e.start();
				break;
			}
		}
	}
	

	@Override
	public synchronized List<Info> status() {
		if (mDownloadEntries.isEmpty()) {
			return null;
		}
		ArrayList<Info> infos = new ArrayList<Info>();
		for (DownloadEntry e : mDownloadEntries) {
			infos.add(e.info);
		}
		return infos;
	}

	/**
	 * Only sets the pause flag; it starts and stops nothing, and paused entries wait for
	 * startDownloads.
	 */
	public void setUnbindDownloadMode(boolean wizardMode) {
		mDownloadsPaused = wizardMode;
		
	}
	
	/**
	 * Binary units: 1 KB is 1024 bytes and 1 MB is 1,048,576 bytes.
	 */
	private final static int SIZE_KB = 1024;
	private final static int SIZE_MB = SIZE_KB * SIZE_KB;
	
}
