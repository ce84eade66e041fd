/*
 * Runs APK downloads through the system DownloadManager and reports start, progress and completion
 * to one ICallbackControl per download. The callback form of requestDownload enqueues the request
 * and keeps a DownloadEntry keyed by the download id in mEntries. It then watches a query cursor
 * whose change notifications drive the progress callbacks. Completion comes from the
 * ACTION_DOWNLOAD_COMPLETE broadcast, from the observer seeing a failed status or a full-length
 * file, or from stopDownload. The shared receiver is registered while entries are pending and
 * unregistered once mEntries is empty.
 */
package com.velvevo.updater.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velvevo.net.HttpUtil;
import com.velvevo.updater.ApkUtils;

import java.util.Hashtable;

public class AndroidDownloader implements IDownloader {
    private static final String TAG = "IDownloader";
    private static AndroidDownloader sDownloader;
    private final Context mContext;
    private final DownloadReceiver mReceiver;
    /**
     * Maps each DownloadManager id to its entry; lookups and removals synchronize on the table
     * itself.
     */
    private final Hashtable<Long, DownloadEntry> mEntries = new Hashtable<Long, DownloadEntry>();

    /**
     * The main completion path. Removing the entry first makes it run at most once per id. The row
     * is then re-read, and success is reported only when a local file exists with the reported
     * total size.
     */
    private void downloadFinish(long idFinished) {
        DownloadEntry entry;
        synchronized (mEntries) {
            entry = mEntries.remove(idFinished);
        }
        if (mEntries.isEmpty()) {
            try {
                // The catch absorbs the IllegalArgumentException thrown when the receiver is
                // already unregistered.
                mContext.unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
        // An id that has already finished or been stopped ends here.
        if (entry == null) {
            new StringBuilder("MyBroadcastReceiver onReceive id=").append(idFinished).append(" not found in list");
            return;
        }
        try {
            // requery refreshes the cursor to the row's latest state before size, local URI and
            // status are read.
            entry.cursor.requery();
            entry.cursor.moveToFirst();
            final int size = entry.cursor.getInt(entry.cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            final String path = entry.cursor.getString(entry.cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            final int status = entry.cursor.getInt(entry.cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // The local URI is a file: URI; its path is checked against the total size, and a file
            // with a mismatched size is deleted.
            boolean isSuccess = path != null && ApkUtils.checkDownloadedFile(Uri.parse(path).getEncodedPath(), size);
            // onFinish codes are 0 for success, 1 for a missing or wrong-sized file, and -1 for
            // STATUS_FAILED. For example, a completed row whose file is 100 bytes short gives
            // (false, 1).
            if (status != DownloadManager.STATUS_FAILED) {
                entry.callback.onFinish(isSuccess, isSuccess ? 0 : 1);
            } else {
                entry.callback.onFinish(isSuccess, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entry.cursor != null) {
            try {
                // The observer is removed before the cursor closes, so no further change callbacks
                // reach this entry.
                entry.cursor.unregisterContentObserver(entry.observer);
            } catch (Exception e) {
            }
            entry.cursor.close();
            entry.cursor = null;
        }
    }

    /**
     * Called by the observer with its fresh cursor once the file reaches full length. The entry is
     * not removed here; the downloadFinish(id) call below removes it, so a later broadcast for the
     * same id finds nothing.
     */
    private void downloadFinish(long idFinished, Cursor cursor) {
        DownloadEntry entry;
        synchronized (mEntries) {
            entry = mEntries.get(idFinished);
        }
        if (entry == null || cursor == null || !cursor.moveToFirst()) {
            return;
        }
        try {
            entry.cursor.moveToFirst();
            // If the entry's own cursor still has no local URI, the fresh cursor takes its place,
            // so downloadFinish reads a row that includes the path.
            if (TextUtils.isEmpty(entry.cursor.getString(entry.cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))) {
                entry.cursor.close();
                entry.cursor = cursor;
            }
            downloadFinish(idFinished);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-download state: the cursor being watched, the caller's callback, and the observer
     * registered on that cursor.
     */
    static final class DownloadEntry {
        public Cursor cursor;
        public ICallbackControl callback;
        public ContentObserver observer;
    }

    /**
     * Synchronized so that only one instance is ever created; the Context from the first call is
     * kept for as long as the instance lives.
     */
    public static synchronized AndroidDownloader getInstance(Context context) {
        if (sDownloader == null) {
            sDownloader = new AndroidDownloader(context);
        }
        return sDownloader;
    }

    /**
     * Registers for completion broadcasts immediately; a failure is only printed.
     */
    private AndroidDownloader(Context context) {
        mContext = context;
        mReceiver = new DownloadReceiver();
        try {
            new StringBuilder("AndroidDownloader registerReceiver! ").append(mReceiver);
            mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long requestDownload(String fileUrl, String savePath) {
        new StringBuilder().append(fileUrl).append(" ").append(savePath);
        // Both mobile and Wi-Fi are allowed, and roaming is excluded.
        int networkType = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl)).setAllowedNetworkTypes(networkType).setAllowedOverRoaming(false);
        request.setTitle(mContext.getPackageName());
        request.setDescription("");
        // The file goes into the public downloadDir under the last path segment of savePath, so
        // ".../app.apk" is saved as "app.apk"; savePath should point into that directory for
        // verifyFile to find the file.
        request.setDestinationInExternalPublicDir(ApkUtils.downloadDir, Uri.parse(savePath).getLastPathSegment());
        request.addRequestHeader("User-Agent", HttpUtil.getUserAgent());
        // Hiding the download from the Downloads UI and from notifications requires this
        // permission, so it is checked first to avoid a SecurityException on enqueue.
        if (mContext.getPackageManager().checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            request.setVisibleInDownloadsUi(false);
            request.setShowRunningNotification(false);
        }
        return downloadManager.enqueue(request);
    }

    @Override
    public long requestDownload(final String url, final String savePath, final ICallbackControl callback) {
        try {
            // onStart is reported before the download is enqueued.
            callback.onStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        final DownloadEntry entry = new DownloadEntry();
        final DownloadManager mgr = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        final DownloadManager.Query query = new DownloadManager.Query();
        final long id = requestDownload(url, savePath);
        entry.callback = callback;
        synchronized (mEntries) {
            // The first pending download re-registers the receiver, because the last completion or
            // stop unregistered it; unregistering first avoids registering twice if the
            // constructor's registration is still active.
            if (mEntries.isEmpty()) {
                try {
                    mContext.unregisterReceiver(mReceiver);
                } catch (Exception e) {
                }
                mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            mEntries.put(id, entry);
        }
        query.setFilterById(id);
        // This first cursor only serves to resolve the column indexes; it is closed and replaced
        // below.
        entry.cursor = mgr.query(query);
        entry.cursor.moveToFirst();
        final int size = entry.cursor.getInt(entry.cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        final int bytesIndex = entry.cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        final int statusIndex = entry.cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        // Observer callbacks run on the main thread, and each one re-queries the row instead of
        // relying on the watched cursor.
        entry.observer = new ContentObserver(new Handler(mContext.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Cursor cursor = mgr.query(query);
                final int status;
                final int bytes;
                final int totalBytes;
                // No row, or more than one row, is treated as a failure and finishes the download,
                // for example after the download has been removed.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                    status = cursor.getInt(statusIndex);
                    if (status == DownloadManager.STATUS_FAILED) {
                        new StringBuilder("status of download ").append(url).append(" failed!");
                        downloadFinish(id);
                        cursor.close();
                        return;
                    }

                    bytes = cursor.getInt(bytesIndex);
                    totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Progress is reported when the total size is unknown (negative) or when more
                    // than 1% has arrived. For example, 500 of 100000 bytes is 0.5% and is
                    // skipped, while 2000 bytes is reported.
                    if (bytes >= 0 && (totalBytes < 0 || (totalBytes > 0 && (float) bytes / totalBytes > 0.01f))) {
                        try {
                            entry.callback.onProgress(bytes >= 0 ? bytes : 0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reaching full length finishes the download before the broadcast arrives, but
                    // only if the file at savePath already has exactly that length; verifyFile
                    // does not delete here, so a file that does not match yet is left for a later
                    // change or for the broadcast.
                    if (bytes >= totalBytes && totalBytes > 0) {
                        if (ApkUtils.verifyFile(savePath, totalBytes, false)) {
                            downloadFinish(id, cursor);
                        }
                    }
                } else {
                    new StringBuilder("status of download ").append(url).append(" failed! cursor = null!");
                    downloadFinish(id);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        };
        // The cursor is queried again right before registration, so the observer watches a fresh
        // cursor.
        entry.cursor.close();
        entry.cursor = mgr.query(query);
        entry.cursor.registerContentObserver(entry.observer);
        // Data-set changes on the cursor, such as those caused by requery, also run the observer.
        entry.cursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                entry.observer.onChange(false);
            }
        });
        return id;
    }

    @Override
    public void stopDownload(long id) {
        DownloadEntry entry;
        synchronized (mEntries) {
            entry = mEntries.remove(id);
        }
        if (entry == null) {
            new StringBuilder("stopDownload id=").append(id).append(" not found in list ").append(mEntries);
            return;
        }
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        int removed = downloadManager.remove(id);
        new StringBuilder("stopDownload removed ").append(removed).append(" downloads!");
        try {
            entry.callback.onFinish(false, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (entry.cursor != null) {
            entry.cursor.unregisterContentObserver(entry.observer);
            entry.cursor.close();
        }
        if (mEntries.isEmpty()) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unregisters unconditionally, for callers that are shutting down; a second call only prints
     * the IllegalArgumentException.
     */
    public void unregisterReceiver() {
        if (mContext != null && mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    final class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra carries the id of the finished download; downloadFinish ignores ids that
            // are not in mEntries.
            long idFinished = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            new StringBuilder("MyBroadcastReceiver onReceive idFinished=").append(idFinished).append(" ").append(this);
            downloadFinish(idFinished);
        }
    }
}
