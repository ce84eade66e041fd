/*
 * Serves file download requests through a bound binder interface, one background thread per url
 * and file path pair. A load call finds or appends a DownloadTask in mList and returns its list
 * index as an action type. Passing that index to registerCallback adds a listener and starts the
 * thread, so a load call must come first. Each thread skips the download when a non-empty file
 * already exists, or else fetches through DownloadManager, through a size-checked HTTP stream
 * copy, or through a plain HTTP helper. It sends progress to its callbacks and ends by reporting
 * whether the file is loaded. Static helpers build, post and cancel a progress notification.
 */
package com.velvevo.updater.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.velvevo.net.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Load files asynchronously.
 * All user needed methods are public, others which can be used inside auxilary classes are marked as package-local.
 */
public class LoadFilesClient extends ILoadClient.Stub {

	private static final int SIZE_MB = 1024 * 1024;
	/**
	 * Same key string as DownloadManager.EXTRA_DOWNLOAD_ID, under which the completion broadcast
	 * carries the finished download's id.
	 */
	private static final String DOWNLOAD_ID = "extra_download_id";
	/**
	 * Same action string as DownloadManager.ACTION_DOWNLOAD_COMPLETE.
	 */
	private static final String COMPLETED_DOWNLOAD = "android.intent.action.DOWNLOAD_COMPLETE";
	public static final String TAG = "LoadFilesClient";
	
	private final Context mContext;	
	/**
	 * Tasks indexed by action type and guarded by synchronizing on the list itself. Entries are
	 * set to null when a task ends or is stopped, and are never removed.
	 */
	private final ArrayList<DownloadTask> mList = new ArrayList<DownloadTask>();
	
	/**
	 * Ends the wait in downloadWithManager. When the completion broadcast carries this task's
	 * download id, it marks the task successful if the download's status says so, and interrupts
	 * the task's sleeping thread. Broadcasts for other downloads are ignored.
	 */
	static final class DownloadCompleteReceiver extends BroadcastReceiver {
		
		private final long downloadId;
		private final DownloadTask task;
		
		public DownloadCompleteReceiver(long downloadId, DownloadTask task) {
			this.downloadId = downloadId;
			this.task = task;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
	        Bundle extras = intent.getExtras();
	        // The broadcast fires for every download in the system, so the id is compared before
	        // the task is touched.
	        final long checkDownloadId = extras.getLong(DOWNLOAD_ID);
        	if (checkDownloadId == this.downloadId) {
        		// Set success before interrupting, so the woken thread returns it. The broadcast
        		// comes for a failed download too, so only a successful status counts.
        		Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadId));
        		this.task.success = c != null && c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        		if (c != null) {
        			c.close();
        		}
        		this.task.interrupt();
        	}
		}			
	}
	
	/**
	 * Downloads file
	 */
	final class DownloadTask extends Thread {
		
		/**
		 * One thread per url and filePath pair, shared by every client that asks for the same
		 * pair. It reports progress as 0-100, or -1 on failure, and clears its slot in mList when
		 * run() ends. The copy-on-write list lets clients register while progress is dispatched.
		 */
		private final CopyOnWriteArrayList<IRemoteCallback> callbacks = new CopyOnWriteArrayList<IRemoteCallback>();
		
		final String filePath;
		final String url;
		/**
		 * Written by the completion receiver and by the manager observer, which both run on the
		 * main thread, and read by the task thread once its sleep ends.
		 */
		boolean success;
		
		/**
		 * Zero means no stream mode, because loadFile sets useStream to expectedSize != 0, and
		 * that also keeps the percent division below from dividing by zero.
		 */
		private final int expectedSize;
		private final boolean useStream;
		private final boolean useDownloadManager;

		/**
		 * 
		 * @param url
		 * @param filePath
		 * @param useStream
		 * @param expectedSize needed to show progress if useStream == true
		 * @param useDownloadManager
		 */
		public DownloadTask(String url, String filePath, boolean useStream, int expectedSize, boolean useDownloadManager) {
			super();
			this.filePath = filePath;
			this.url = url;			
			this.useStream = useStream;
			this.expectedSize = expectedSize;
			this.useDownloadManager = useDownloadManager;
		}

		/**
		 * Each callback is tried on its own, so a RemoteException from one client is logged and
		 * the others still get the update. Null entries are skipped.
		 */
		private void dispatchProgress(int progress) {
			for (IRemoteCallback callback : callbacks) {
				if (callback != null) {
					try {
						callback.progressUpdate(progress, filePath);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Copies the body into f in 4 KB chunks. It succeeds only when exactly expectedSize bytes
		 * arrive. A short, overlong or broken-off file is deleted, because run() treats any
		 * existing non-empty file as already loaded.
		 */
		private boolean downloadWithHttp(File f) {
			HttpEntity entity = null;
			InputStream in = null;
    		FileOutputStream stream = null;
    		try {
    			entity = HttpUtil.fetchEntity(HttpUtil.getClient(), url, expectedSize, null);
    			in = entity.getContent();
    			stream = new FileOutputStream(f);
    			byte[] b = new byte[4096];
    			// The first read happens before the loop, so received starts at the first chunk's
    			// size. For an empty body read returns -1, the loop never runs, and the size check
    			// below fails.
    			int count = in.read(b);
    			int lastPercent = 0;
    			dispatchProgress(lastPercent);
    			int received = count;
    			while (count > 0) {  
    				stream.write(b, 0, count);
    				count = in.read(b);
    				// read returns -1 at the end of the stream, which must not be added to the
    				// byte count.
    				if (count >= 0) {
    					received += count;
    				}
    				// The long cast keeps received * 100 from overflowing int for bodies over
    				// about 21 MB. For example, expectedSize 10,000 after 8,192 bytes gives
    				// 819,200 / 10,000 = 81.
    				int percent = (int) ((long) received * 100 / expectedSize);
    				// Progress goes out only when the whole percent changes, so a large file sends
    				// about a hundred updates rather than one per 4 KB chunk.
    				if (lastPercent != percent) {
    					new StringBuilder("loadStreamToFile ").append(lastPercent).append("% ").append(f);
    					dispatchProgress(percent);
    					lastPercent = percent;
    				}
    			}
    			stream.flush();
    			if (received == expectedSize) {
    				dispatchProgress(100);			
    				return true;
    			}
    			//File is broken
    			new StringBuilder("loadStreamToFile() file not loaded received=").append(received).append(" expected ").append(expectedSize);
    			// On a size mismatch no -1 progress is sent. The failure reaches clients only
    			// through valueChanged(filePath, false) in run().
    			f.delete();
    		} catch (Exception e) {
    			e.printStackTrace();
    			f.delete();
    			dispatchProgress(-1);
    		} finally {
    			  if (in != null) {
    		            try {
    		            	in.close();
    		            } catch (IOException ex) {                          
    		            }
    		        }
    			  if (stream != null) {
          		    try {
          		    	stream.close();
          		    } catch (IOException ex) {                          
          		    }
          		}
    			if (entity != null) {
        		    try {
        		        entity.consumeContent();
        		    } catch (IOException ex) {                          
        		    }
        		}
    		}
    		return false;
		}
		
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private boolean downloadWithManager(File f) {
			// DownloadManager exists only from API 9, so older systems report the file as not
			// loaded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {	    
				final DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				
				Uri downloadUri = Uri.parse(url);
				
		    	DownloadManager.Request request = new Request(downloadUri);
		    	// The download may use Wi-Fi or mobile data, but not while roaming.
		    	request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
		    	request.setAllowedOverRoaming(false);
		    	
		    	request.setTitle(mContext.getPackageName());
		    	request.setDescription("");
		    	
		    	request.setDestinationUri(Uri.fromFile(f));

				// Hiding the download from the downloads UI and the running notification needs
				// this permission, so without it the system's default visibility stays.
				if (mContext.getPackageManager().checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
					request.setVisibleInDownloadsUi(false);
					request.setShowRunningNotification(false);
				}
				// The returned id ties together the query, the observers and the completion
				// receiver below.
				final long downloadId = dm.enqueue(request);
		    	
				final DownloadManager.Query query = new DownloadManager.Query();
		    	query.setFilterById(downloadId);
		    	
		    	final Cursor c = dm.query(query);
		        // Column indices are read once from the first cursor and reused on the fresh
		        // cursors in onChange. That works because every cursor comes from the same query
		        // and has the same columns.
		        final int bytesDownloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		        final int totalSizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		        final int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		        // The Handler on the main looper makes onChange run on the main thread while this
		        // thread sleeps, and onChange wakes this thread by interrupting it.
		        final ContentObserver observer = new ContentObserver(new Handler(mContext.getMainLooper())) {
		            @Override
		            public final void onChange(boolean selfChange) {		                
			            Cursor c = dm.query(query);
		            	// A missing row or more than one row counts as a failure, which also
		            	// covers a download removed from the manager.
		            	if (c != null && c.moveToFirst() && c.getCount() == 1) {
			                if(c.getInt(statusIndex) == DownloadManager.STATUS_FAILED) {    		                	
			                	new StringBuilder("reason failed = ").append(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
			                	dispatchProgress(-1);
			                	success = false;
			                	interrupt();
			                	return;
			                }
			                int downloaded = c.getInt(bytesDownloadedIndex);
			                int totalSize = c.getInt(totalSizeIndex);
			                // The total size stays unknown (not positive) until the server reports
			                // it, so no percent is sent until both numbers are positive. For
			                // example, 512 of 2,048 bytes gives 100 * 512 / 2048 = 25.
			                if (totalSize > 0 && downloaded > 0) {
			                	int percent = (int) (100L * downloaded / totalSize);
			                	dispatchProgress(percent);		                	
			                }			                
		            	} else {
		            		dispatchProgress(-1);
		            		success = false;
		            		interrupt();
		            	}
		                if (c != null) {
		                    c.close();
		                }
		            }
		        };
		        c.registerContentObserver(observer);
		        // Changes to the data set are forwarded to the same onChange, so either kind of
		        // cursor notice triggers a fresh status query.
		        c.registerDataSetObserver(new DataSetObserver() {
		            @Override
		            public final void onChanged() {
		                observer.onChange(false);
		            }
		        });
		        DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(downloadId, this);
				mContext.registerReceiver(receiver, new IntentFilter(COMPLETED_DOWNLOAD));
		        
	    		// Wait until the receiver or the observer interrupts this thread
	    		try {
					// Only an interrupt ends this wait. It can come from the completion receiver,
					// from a failure seen by the observer, or from stopLoading.
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {					
					// Being interrupted is the normal way out of the wait, so the exception is
					// only logged.
					e.printStackTrace();
				}    	
		        mContext.unregisterReceiver(receiver);
		        // Closing the cursor also drops the observers registered on it.
		        c.close();
		        // True only if the completion receiver ran and found the download successful. A
		        // failure or stopLoading leaves it false.
		        return success;
		    } else {
		    	return false;
		    }
		}

		/**
		 * The callback list is copy-on-write, so a listener added while progress is being sent
		 * will not upset that loop. It gets only the updates sent after it joins.
		 */
		public final synchronized void addCallback(IRemoteCallback callback) {
			new StringBuilder("addCallBack ").append(callbacks.size());
			callbacks.add(callback);
		}
		
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public final void run() {
			// Stays false whenever a download method throws, so clients then get
			// valueChanged(filePath, false).
			boolean loaded = false;
			
			AbstractHttpClient client = HttpUtil.getClient();
			try { 
				File f = new File(filePath);
				// No size or content check happens here, so an existing non-empty file is reported
				// as loaded at once, with no progress updates.
				if (f.exists() && f.length() > 0) {
					loaded = true; 
					
				} else {
					// The manager is tried first, then the stream copy when a size is known, then
					// the plain helper. This code sends no progress for the plain helper path.
					if (useDownloadManager) {
						loaded = downloadWithManager(f);
						
					} else if (useStream) {
						loaded = downloadWithHttp(f);
						
					} else {
						loaded = HttpUtil.downloadFile(client, url, f);
						
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// A download broken off partway must not be taken as loaded next time.
				new File(filePath).delete();
				dispatchProgress(-1);
			} catch (Throwable e) {
				e.printStackTrace();
				dispatchProgress(-1);
			}

			new StringBuilder("loaded = ").append(loaded).append(" ").append(url).append(" ").append(callbacks.size());
			// Every registered callback gets the final result, even after a -1 progress update,
			// and a failing client does not stop the others.
			for (IRemoteCallback callback : callbacks) {				
				try {
					callback.valueChanged(filePath, loaded);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}

			// The slot is cleared, not removed, so the positions of later tasks, the action types
			// returned by loadFile, stay valid.
			synchronized (mList) {
				Collections.replaceAll(mList, this, null);
			}
		}
	}

	public LoadFilesClient(Context context) {
		mContext = context;								
	}


	@SuppressLint("ServiceCast")
	public static void cancelNotification(int id, Context c) {
		NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	
	
	/**
	 * Builds the progress notification. For example, expectedSize 4,194,304 at progress 25 gives
	 * loadedBytes 1,048,576 and the text "25% 1.00MB/4.00MB". A passed-in notification is reused only
	 * before ICS.
	 */
	public static Notification getNotification(Notification notification, Intent intent, Context context, int progress, int expectedSize) {
		// A null intent becomes an empty one. Request code 0 with FLAG_UPDATE_CURRENT means every
		// call reuses one PendingIntent and replaces its extras.
		Intent launchIntent = intent == null ? new Intent(): intent;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The long cast keeps expectedSize * progress from overflowing int for sizes over about 21
		// MB.
		int loadedBytes = (int) ((long) expectedSize * progress / 100);
		String expectedMb = String.format("%.2f", expectedSize / ((float)SIZE_MB)) + "MB";
		String progressMb = String.format("%.2f", loadedBytes / ((float)SIZE_MB)) + "MB";	
		String sizeText = new StringBuilder(progressMb).append("/").append(expectedMb).toString();
		
		// Before ICS the progress is drawn in a custom RemoteViews layout. From ICS on,
		// Notification.Builder's built-in progress bar shows it, and the text holds the same
		// percent and size string.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notification = notification == null ? new Notification() : notification;
			notification.icon = com.velvevo.updater.R2.DrawableRes.icon;
			notification.tickerText = context.getString(com.velvevo.updater.R2.StringRes.app_name);			
			notification.when = System.currentTimeMillis();
			RemoteViews contentView = new RemoteViews(context.getPackageName(), com.velvevo.updater.R2.LayoutRes.notification_download);
			contentView.setViewVisibility(com.velvevo.updater.R2.IdRes.layout_notif_progress, View.VISIBLE);
			contentView.setViewVisibility(com.velvevo.updater.R2.IdRes.txt_description_state, View.GONE);
			contentView.setTextViewText(com.velvevo.updater.R2.IdRes.text_caption, new StringBuilder().append(context.getText(com.velvevo.updater.R2.StringRes.downloading)).append(" ").append(context.getText(com.velvevo.updater.R2.StringRes.app_name)).append(" ").append(progress).append("% ").append(sizeText).toString());
			contentView.setProgressBar(com.velvevo.updater.R2.IdRes.download_progressbar_notification, 100, progress, false);
			contentView.setTextViewText(com.velvevo.updater.R2.IdRes.text_procent_download, new StringBuilder().append(progress).append("%").toString());
			
			notification.contentIntent = pendingIntent;
			notification.contentView = contentView;
		} else {
			String content = new StringBuilder().append(context.getText(com.velvevo.updater.R2.StringRes.downloading)).append(" ").append(context.getText(com.velvevo.updater.R2.StringRes.app_name)).append(" ").append(progress).append("% ").append(sizeText).toString();
			notification = new Notification.Builder(context)
			.setSmallIcon(com.velvevo.updater.R2.DrawableRes.icon)
			.setContentIntent(pendingIntent)
			.setContentText(content)
			.setContentTitle(context.getString(com.velvevo.updater.R2.StringRes.downloading))
			.setProgress(100, progress, false)
			.getNotification();
		}
		return notification;
	}
	
	@SuppressLint("ServiceCast")
	public static void showNotification(int notificationId, Intent intent, Context c, int progress, int expectedSize) {
		NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any notification under the same id is removed before the newly built one is posted.
		notificationManager.cancel(notificationId);
		
		Notification notification = getNotification(null, intent, c, progress, expectedSize);
		// Posted under notificationId, so the cancel above and cancelNotification remove it.
		notificationManager.notify(notificationId, notification);
	}	
	
	
	/**
	 * Returns the index of a live task with the same url and path, or else appends a new, not yet
	 * started task and returns its index. For example, with mList [A, null, B], a new pair gets 3
	 * and B's pair gets 2. Cleared slots are never reused or matched.
	 */
	private int loadFile(String urlString, String filePath, int expectedSize, boolean useDownloadManager) {
		int actionType = -1;
		synchronized(mList) { // find equals
			actionType = mList.size();
			for (int i = 0; i < mList.size(); i++) {
				boolean isEquals = mList.get(i) != null && TextUtils.equals(filePath, mList.get(i).filePath) && TextUtils.equals(urlString, mList.get(i).url);
				
				if (isEquals) {	//Was such file
					actionType = i;
					break;
				}
			}
			if (actionType == mList.size()) { //There is no such file yet
				synchronized (mList) {
					// A non-zero expected size selects the size-checked stream copy when the
					// manager is not used.
					DownloadTask task = new DownloadTask(urlString, filePath, expectedSize != 0, expectedSize, useDownloadManager);
					mList.add(task);
				}
			}
		}
		return actionType;
	}
	
	@Override
	public int doLoadContent(String url, String path) {
		// An expected size of 0 leads to the plain HTTP helper without progress, unless the task
		// ends up using the manager.
		return doLoadContentProgress(url, path, 0);
	}
	
	@Override
	public int doLoadContentProgress(String url, String path, int expectedSize) {
		return loadFile(url, path, expectedSize, false);
	}
	

	@Override
	public int doLoadWithManager(String url, String path, int expectedSize) {
		// Before API 9 this falls back to the HTTP paths, picked by whether expectedSize is
		// non-zero.
		return loadFile(url, path, expectedSize, Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
	}
	
	@Override
	public void registerCallback(IRemoteCallback callback, int actionType) {
		// Negative, out-of-range or cleared action types are ignored without any error sent back.
		if (actionType < 0) {
			return;
		}
		synchronized (mList) {			
			if (!mList.isEmpty() && mList.size() > actionType && mList.get(actionType) != null) {
				
				mList.get(actionType).addCallback(callback);
				// Only the first registration starts the thread. Later ones just join the live
				// task's callback list.
				if(!mList.get(actionType).isAlive()){
					mList.get(actionType).start();
				}
				
			}
		}
	}

	@Override
	public void stopLoading(int actionType) {
		if (actionType < 0) {
			return;
		}
		synchronized (mList) {
			if (mList.size() > actionType && mList.get(actionType) != null) {
				new StringBuilder("stopLoading for ").append(mList.get(actionType).filePath).append(" ").append(mList.get(actionType).url);
				
				// During a manager download this ends the sleep, and the method returns success,
				// which is still false. The callbacks stay on the task, so run() still sends them
				// valueChanged.
				mList.get(actionType).interrupt();
				// The slot is cleared at once, so a new load of the same pair appends a fresh task
				// and does not join the stopped one.
				mList.set(actionType, null);
			}
		}
	}

}
