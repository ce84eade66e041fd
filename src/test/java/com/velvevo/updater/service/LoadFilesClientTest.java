package com.velvevo.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lge.assistant.Emulated;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadFilesClientTest {
    private static final String SCREENS = "http://apps.store.example/upload/appclub_screenshots/";

    private Application app;
    private LoadFilesClient client;

    /** What a client of the loading service hears, in order. */
    static class Heard extends IRemoteCallback.Stub {
        final List<String> events = new ArrayList<>();
        /**
         * Progress adds only the number; synchronized together with result, so events is not read
         * while a callback appends to it.
         */
        @Override public synchronized void progressUpdate(int progress, String path) { events.add("" + progress); }

        @Override
        public synchronized void valueChanged(String path, boolean loaded) {
            events.add(new File(path).getName() + " " + loaded);
            notifyAll();
        }

        synchronized String result() throws InterruptedException {
            // Waits up to 100 × 100 ms = 10 s for an entry with a space, which only valueChanged
            // writes, then returns the last entry. On timeout a progress value is returned and the
            // assertion fails on it; with nothing heard, get throws.
            for (int i = 0; i < 100 && !String.join(",", events).contains(" "); i++) {
                wait(100);
            }
            return events.get(events.size() - 1);
        }
    }

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        client = new LoadFilesClient(app);
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    @Test
    public void anExistingFileCountsAsLoadedWithoutAsking() throws Exception {
        File file = new File(app.getCacheDir(), "kept.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        Heard heard = new Heard();
        // With a one-byte file already at the path, the client reports it loaded without fetching
        // the missing URL, and the file keeps its single byte.
        client.registerCallback(heard, client.doLoadContent(SCREENS + "missing.png", file.getPath()));
        assertEquals("kept.png true", heard.result());
        assertEquals(1, file.length());
    }

    @Test
    public void aBodyOfAnotherLengthIsNotKept() throws Exception {
        File file = new File(app.getCacheDir(), "notes.png");
        Heard heard = new Heard();
        // An expected length of 100 against the 270-byte notes_1.png makes the load end false
        // after a progress of -1, and no file is left.
        client.registerCallback(heard, client.doLoadContentProgress(SCREENS + "notes_1.png", file.getPath(), 100));
        assertEquals("notes.png false", heard.result());
        assertTrue(heard.events.contains("-1"));
        assertFalse(file.exists());
    }

    @Test
    public void duplicateRequestsShareOneTaskAndStoppedOnesAreDropped() throws Exception {
        File file = new File(app.getCacheDir(), "shared.png");
        // The same URL and path get the same position, and another path gets another.
        int first = client.doLoadContent(SCREENS + "notes_1.png", file.getPath());
        assertEquals(first, client.doLoadContent(SCREENS + "notes_1.png", file.getPath()));
        int other = client.doLoadContent(SCREENS + "notes_2.png", file.getPath() + "2");
        client.stopLoading(first);
        // Stopping the first task leaves the other request's position unchanged.
        assertEquals(other, client.doLoadContent(SCREENS + "notes_2.png", file.getPath() + "2"));

        int again = client.doLoadContent(SCREENS + "notes_1.png", file.getPath());
        int later = client.doLoadContent(SCREENS + "notes_2.png", file.getPath() + "3");
        Heard one = new Heard();
        Heard two = new Heard();
        client.registerCallback(one, again);
        // A repeat request while again is pending returns the same position, so both Heards listen
        // to one task and hear the same outcome.
        client.registerCallback(two, client.doLoadContent(SCREENS + "notes_1.png", file.getPath()));
        assertEquals("shared.png true", one.result());
        assertEquals("shared.png true", two.result());
        // 270 bytes is the size of notes_1.png as served.
        assertEquals(270, file.length());
        // Once the earlier task has ended (a new request for its file gets a new task), the
        // later one keeps its position.
        Emulated.waitFor(() -> client.doLoadContent(SCREENS + "notes_1.png", file.getPath()) != again);
        Heard three = new Heard();
        client.registerCallback(three, later);
        assertEquals("shared.png3 true", three.result());
    }

    @Test
    public void aClientJoiningWhileProgressIsSentHearsTheRest() throws Exception {
        File file = new File(app.getCacheDir(), "joined.png");
        // The expected length of 270 matches the body, so this load can succeed.
        int position = client.doLoadContentProgress(SCREENS + "notes_1.png", file.getPath(), 270);
        Heard two = new Heard();
        Heard one = new Heard() {
            @Override
            public synchronized void progressUpdate(int progress, String path) {
                super.progressUpdate(progress, path);
                // At progress 0 a second client registers from another thread while the first sits
                // inside its own callback. join waits for that registration, so the test deadlocks
                // if registerCallback blocks on what the callback holds. The late client must
                // still hear the final result.
                if (progress == 0) {
                    Thread joining = new Thread(() -> client.registerCallback(two, position));
                    joining.start();
                    try {
                        joining.join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        client.registerCallback(one, position);
        assertEquals("joined.png true", one.result());
        assertEquals("joined.png true", two.result());
    }

    @Test
    public void aBodyBrokenOffPartwayLeavesNoFile() throws Exception {
        // A backlog of 2 and two accepts, one per request below. Each reply promises 1000 bytes
        // but sends 500 before the socket closes.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = server.accept()) {
                        // A single read takes in the request before the short reply is written.
                        s.getInputStream().read(new byte[4096]);
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + "x".repeat(500)).getBytes());
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/broken.png";
            File streamed = new File(app.getCacheDir(), "streamed.png");
            File plain = new File(app.getCacheDir(), "plain.png");
            Heard one = new Heard();
            // Both the progress variant, expecting 1000 bytes, and the plain variant end false on
            // the short body, and neither leaves a partial file.
            client.registerCallback(one, client.doLoadContentProgress(url, streamed.getPath(), 1000));
            assertEquals("streamed.png false", one.result());
            Heard two = new Heard();
            client.registerCallback(two, client.doLoadContent(url, plain.getPath()));
            assertEquals("plain.png false", two.result());
            assertFalse(streamed.exists());
            assertFalse(plain.exists());
        }
    }

    @Test
    public void aFailedManagedDownloadIsNotReportedLoaded() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(SCREENS + "notes_1.png"));
        // The request is enqueued first so that it has an id, then its shadow is marked failed.
        long id = manager.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // The task is built directly rather than through doLoadContent, so only the receiver's
        // handling of a failed status is exercised.
        LoadFilesClient.DownloadTask task = client.new DownloadTask(SCREENS + "notes_1.png", "managed.png", false, 0, true);
        // The completion intent carries the enqueued id; for a failed request the receiver must
        // leave success false.
        new LoadFilesClient.DownloadCompleteReceiver(id, task).onReceive(app, new Intent().putExtra("extra_download_id", id));
        assertFalse(task.success);
    }

    @Test
    public void progressNotificationUsesTheNumberedResources() {
        // Id 5 at 25% of 4 MiB: 25% × 4,194,304 bytes = 1,048,576 bytes, shown as 1.00MB of 4.00MB
        // after dividing by 1024² with two decimals.
        LoadFilesClient.showNotification(5, new Intent(), app, 25, 4 * 1024 * 1024);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(5);
        String downloading = app.getString(com.velvevo.updater.R.string.downloading);
        assertEquals(downloading, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(downloading + " " + app.getString(com.velvevo.updater.R.string.app_name) + " 25% 1.00MB/4.00MB",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(25, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void reportsReachThePerformersOnTheMainLooperUntilRemoved() throws Exception {
        // After LoadService is made bindable, idling the main looper lets LoadHelper's binding
        // arrive before actions are set.
        Emulated.bindable(LoadService.class);
        LoadHelper helper = LoadHelper.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<>();
        LoadHelper.PerformActionFinish finisher = args -> heard.add("bound");
        LoadHelper.PerformActionFinish performer = args -> heard.add(Arrays.toString(args));
        // Setting actions once bound calls the finisher at once on this thread, so "bound" is
        // heard before any idle.
        helper.setActionInterfaces(finisher, performer);
        assertEquals(Arrays.asList("bound"), heard);
        assertNotNull(helper.getClient());

        // Reports on mCallbackStub are only queued, and nothing reaches the performer until the
        // looper runs. They then arrive in order as [path, loaded] or [path, progress].
        helper.mCallbackStub.valueChanged("a.png", true);
        helper.mCallbackStub.valueChanged("b.png", false);
        helper.mCallbackStub.progressUpdate(40, "c.png");
        assertEquals(1, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("bound", "[a.png, true]", "[b.png, false]", "[c.png, 40]"), heard);

        // Removing the pair by the same objects stops the delivery of later reports.
        helper.removeActionInterfaces(finisher, performer);
        helper.mCallbackStub.valueChanged("d.png", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, heard.size());

        // setActionInterfaces returns an id, and removing by that id drops only its own performer.
        // Each set still calls the finisher once, which gives the two "bound" entries.
        int id = helper.setActionInterfaces(finisher, args -> heard.add("removed"));
        helper.setActionInterfaces(finisher, args -> heard.add("kept"));
        helper.removeActionInterfaces(id);
        helper.mCallbackStub.valueChanged("e.png", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("bound", "bound", "kept"), heard.subList(4, 7));
    }
}
