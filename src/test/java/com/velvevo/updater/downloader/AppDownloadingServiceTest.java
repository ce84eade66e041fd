/*
 * Runs AppDownloadingService with Robolectric's DownloadManager replaced by SystemDownloads. Its
 * query cursors read the live request shadows and carry a notification URI, so when a test changes
 * a request and notifies DOWNLOADS, the service's observer re-reads the state. Tests bind through
 * IAppDownloader, look up the system request created for a catalogue Info, and drive its status
 * and sizes. They end each download with the ACTION_DOWNLOAD_COMPLETE broadcast, while Heard
 * records the client callbacks in order. The local servers supply both the catalogue and the
 * package bodies.
 */
package com.velvevo.updater.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lge.assistant.Emulated;
import com.velvevo.essential.apps.AppApiClient;
import com.velvevo.essential.work.AppUpdateWorker;
import com.velvevo.updater.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDownloadingServiceTest.SystemDownloads.class)
public class AppDownloadingServiceTest {
    /**
     * URI that every cursor registers for change notification; tests notify it to make the service
     * query again.
     */
    static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");

    /** The system's DownloadManager as on a device: a query gives live rows that follow DOWNLOADS. */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The superclass's query builds its own cursor, and only its requests list is taken by
            // reflection, so rows reflect later changes to the shadows.
            final List<DownloadManager.Request> requests = ReflectionHelpers.getField(super.query(query), "requests");
            AbstractCursor rows = new AbstractCursor() {
                // Reads the request at the current position on every call, so each getter sees
                // changes made after the query.
                ShadowRequest row() { return Shadow.extract(requests.get(getPosition())); }
                @Override public int getCount() { return requests.size(); }
                // Column order fixes the indexes used below: 0 status, 1 total size, 2 bytes so
                // far, 3 local URI, 4 reason.
                @Override public String[] getColumnNames() {
                    return new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI,
                            DownloadManager.COLUMN_REASON};
                }
                // The reason and any other index read as 0.
                @Override public long getLong(int column) {
                    return column == 0 ? row().getStatus() : column == 1 ? row().getTotalSize() : column == 2 ? row().getBytesSoFar() : 0;
                }
                @Override public String getString(int column) {
                    if (column == 3) { // no local file for a failed download
                        return row().getStatus() == DownloadManager.STATUS_FAILED ? null : row().getDestination().toString();
                    }
                    // Other columns come back as their numbers in text; a total size of 622 reads
                    // as "622".
                    return String.valueOf(getLong(column));
                }
                @Override public int getInt(int column) { return (int) getLong(column); }
                @Override public short getShort(int column) { return (short) getLong(column); }
                @Override public float getFloat(int column) { return getLong(column); }
                @Override public double getDouble(int column) { return getLong(column); }
                // No column is ever null, so a caller checking isNull always goes on to read a
                // value.
                @Override public boolean isNull(int column) { return false; }
            };
            // Registering DOWNLOADS here lets a notifyChange on it reach the observers of this
            // cursor.
            rows.setNotificationUri(RuntimeEnvironment.getApplication().getContentResolver(), DOWNLOADS);
            return rows;
        }
    }

    /** What the downloader's client hears, in order. */
    static final class Heard extends ICallbackControl.Stub {
        /**
         * Each callback appends one line: progress with its byte count, and finish with its ok
         * flag and error code.
         */
        final List<String> events = new ArrayList<>();
        @Override public void onStart() { events.add("start"); }
        @Override public void onProgress(int bytes) { events.add("progress " + bytes); }
        @Override public void onFinish(boolean ok, int error) { events.add("finish " + ok + " " + error); }
    }

    private Application app;
    private AppDownloadingService service;

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // setupService creates the service; bind() later calls its onBind directly, with no
        // connection in between.
        service = Robolectric.setupService(AppDownloadingService.class);
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    /** The catalogue's Info of a package in the 250/01 list. */
    private static Info info(String packageName) throws Exception {
        // Runs the catalogue request for list 250/01 through AppApiClient and
        // AppUpdateWorker.buildInfos, and returns null when the package is not listed.
        for (Info info : AppUpdateWorker.buildInfos(new AppApiClient().getAppList("250", "01"))) {
            if (info.getPackageName().equals(packageName)) {
                return info;
            }
        }
        return null;
    }

    private IAppDownloader bind() {
        return IAppDownloader.Stub.asInterface(service.onBind(new Intent(app, AppDownloadingService.class)));
    }

    private ShadowRequest request(Info info) {
        SystemDownloads system = Shadow.extract(app.getSystemService(DownloadManager.class));
        // Scans request ids 1 to 19 for the one whose URI equals the Info's URL; returns null once
        // the system download has been removed.
        for (long id = 1; id < 20; id++) {
            ShadowRequest request = system.getRequest(id) != null ? Shadow.extract(system.getRequest(id)) : null;
            if (request != null && info.getUrl().equals(request.getUri().toString())) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aDownloadTheSystemCompletesIsInstalled() throws Exception {
        IAppDownloader downloader = bind();
        // The notification icon passed here is also the id under which the progress notification
        // is looked up below.
        downloader.setNotificationsParams(new Intent(), R.drawable.icon);
        Heard heard = new Heard();
        Info info = info("com.example.weather");
        downloader.download(info, heard);
        ShadowRequest request = request(info);
        // Half of a 622-byte download is running; notifying DOWNLOADS makes the service query
        // again, and the idle runs its observer.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(622);
        request.setBytesSoFar(311);
        app.getContentResolver().notifyChange(DOWNLOADS, null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(R.drawable.icon);
        // 311 of 622 is 50%, and the sizes are shown in KB: 311/1024 ≈ 0.30 with two decimals,
        // 622/1024 ≈ 0.6 with one.
        assertEquals(app.getString(R.string.download_apps) + " 50% 0.30KB/0.6KB",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(50, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        // The destination is read before finish, which writes the body there.
        File apk = new File(request.getDestination().getPath());
        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        // Progress is heard at 311 and again at 622, the size that finish sets, before a
        // successful finish with error 0.
        assertEquals(Arrays.asList("start", "progress 311", "progress 622", "finish true 0"), heard.events);
        // the service and the manifest's DownloadBroadcastReceiver each start the installer
        String uri = "content://com.lge.assistant.provider/root" + apk.getAbsolutePath();
        assertEquals(uri, shadowOf(app).getNextStartedActivity().getData().toString());
        assertEquals(uri, shadowOf(app).getNextStartedActivity().getData().toString());
        // After completion, no progress notification is left under the icon id.
        assertNull(shadowOf(notifications).getNotification(R.drawable.icon));
    }

    /** The system ends the download: a successful one has written the whole file first. */
    private void finish(ShadowRequest request, int status) throws Exception {
        // For success, the body is fetched from the request URI and copied to the destination, and
        // both sizes are set to the number of bytes copied.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                request.setTotalSize(Files.copy(in, new File(request.getDestination().getPath()).toPath()));
            }
            request.setBytesSoFar(request.getTotalSize());
        }
        request.setStatus(status);
        // The broadcast carries the request's id, read by reflection, as the system's completion
        // broadcast would.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) ReflectionHelpers.getField(request, "id")));
        // Receivers run on the main looper, so idling delivers the broadcast before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadsOwnNotificationIsCancelledWhenItFinishes() throws Exception {
        Notification shown = new Notification();
        // A notification owned by the caller goes along with the download, and its icon serves as
        // the id it is shown under.
        shown.icon = android.R.drawable.stat_sys_download;
        Info info = info("com.example.weather");
        bind().downloadWithNotify(info, new Heard(), shown);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(shown.icon));
        finish(request(info), DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(notifications).getNotification(shown.icon));
    }

    @Test
    public void aFailedSystemDownloadIsReportedAsFailed() throws Exception {
        Heard heard = new Heard();
        Info info = info("com.example.weather");
        bind().download(info, heard);
        finish(request(info), DownloadManager.STATUS_FAILED);
        // A failed system download brings no progress, only a finish of false with -1; the cursor
        // gives it no local URI.
        assertEquals(Arrays.asList("start", "finish false -1"), heard.events);
    }

    @Test
    public void aPlainDownloadReplacesAnOldFile() throws Exception {
        Info info = info("com.example.weather");
        File apk = new File(app.getCacheDir(), "old.apk");
        // A 100-byte file already sits at the target; afterwards it must hold exactly the served
        // body.
        Files.write(apk.toPath(), new byte[100]);
        Heard heard = new Heard();
        // OwnDownloader is called directly, without the service or the system DownloadManager, and
        // reports through the same callback type, asynchronously, hence the wait.
        OwnDownloader.getInstance().requestDownload(info.getUrl(), apk.getPath(), heard);
        Emulated.waitFor(() -> heard.events.contains("finish true 0"));
        try (InputStream in = new URL(info.getUrl()).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void theQueueHoldsEachPackageOnceUntilCancelled() throws Exception {
        IAppDownloader downloader = bind();
        Heard heard = new Heard();
        // download returns the queue length: the same package twice stays at 1, and a second
        // package makes 2; status() lists packages in arrival order.
        assertEquals(1, downloader.download(info("com.example.weather"), heard));
        assertEquals(1, downloader.download(info("com.example.weather"), new Heard()));
        assertEquals(2, downloader.download(info("com.example.notes"), new Heard()));
        assertEquals("com.example.weather", downloader.status().get(0).getPackageName());
        assertEquals("com.example.notes", downloader.status().get(1).getPackageName());

        downloader.cancel(info("com.example.weather"));
        assertEquals(1, downloader.status().size());
        assertEquals("com.example.notes", downloader.status().get(0).getPackageName());
        // Cancelling tells the first client finish false 0 and drops the package from the queue.
        assertEquals(Arrays.asList("start", "finish false 0"), heard.events);
        assertNull("the system's download is removed", request(info("com.example.weather")));
        downloader.cancel(info("com.example.notes"));
        // Once the queue is empty, status() returns null rather than an empty list.
        assertNull(downloader.status());
    }

    @Test
    public void theCleanAlarmDeletesTheDownloadsAfterTheServiceEnds() throws Exception {
        Info info = info("com.example.radio");
        bind().download(info, new Heard());
        File apk = new File(info.getFileName());
        // A 614-byte file is placed at the Info's file name, as if the download had written it.
        Files.write(apk.toPath(), new byte[614]);
        // Ending the service schedules an alarm whose PendingIntent carries ACTION_CLEAN.
        service.onDestroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent clean = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppDownloadingService.ACTION_CLEAN, clean.getAction());
        // A new service started with that intent (flags 0, start id 1) deletes the downloaded
        // file.
        Robolectric.buildService(AppDownloadingService.class, clean).create().startCommand(0, 1);
        assertFalse(apk.exists());
    }
}
