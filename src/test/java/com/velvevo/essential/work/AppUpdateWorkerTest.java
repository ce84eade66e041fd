/*
 * Robolectric tests for AppUpdateWorker and for its scheduling as unique hourly work under TAG.
 * run() calls doWork() directly on a fresh worker, and the tests then inspect notifications by id,
 * using the two notification layout ids, along with their big text and their tap intents. The
 * worker keeps the last store list between runs, so only changes are announced. StartupActivity
 * enqueues the work when it is left and cancels it when it is opened, and the last test follows
 * that cycle through WorkManager's own database.
 */
package com.velvevo.essential.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.android.gms.analytics.Tracker;
import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.Emulated;
import com.lge.assistant.R;
import com.lge.assistant.WorkScheduler;
import com.velvevo.essential.AppPreferences;
import com.velvevo.essential.activity.PagerDetailsActivity;
import com.velvevo.essential.activity.StartupActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateWorkerTest {
    /**
     * Unique work name under which leaving the catalogue enqueues the hourly check; the last test
     * both reads and re-enqueues work under it.
     */
    private static final String TAG = "appclub_update_work";
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Shadow of the notification manager, read after each run to see what was posted.
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    private ListenableWorker.Result run() {
        // Each call makes a new worker with emulated parameters and runs doWork synchronously on
        // the test thread, so results and notifications are ready when it returns.
        return new AppUpdateWorker(app, Emulated.workerParameters()).doWork();
    }

    private static String text(Notification notification) {
        // Announced app names sit in EXTRA_BIG_TEXT, joined by ";\n", as in "Radio;\nNotes".
        return notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void firstRunAnnouncesTheNewApps() {
        Emulated.sims("25002");
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        // Nothing is installed, so the run posts no update notification, only the new-app one.
        assertNull(notifications.getNotification(R.layout.appclub_notification_appupdates));
        Notification notification = notifications.getNotification(R.layout.appclub_notification_newapp);
        assertEquals("Radio;\nNotes", text(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens the catalogue and carries the new packages in store order under "newapps",
        // with no open_detail.
        assertEquals(Arrays.asList("com.example.radio", "com.example.notes"), tap.getStringArrayListExtra("newapps"));
        assertNull(tap.getStringExtra("open_detail"));

        // the list was saved: the same list again is no news
        app.getSystemService(NotificationManager.class).cancelAll();
        // The run still succeeds, but posts nothing, because the saved list equals the fetched
        // one.
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertEquals(0, notifications.size());
    }

    @Test
    public void updateOfAnInstalledAppWinsAndItsTapOpensTheDetails() {
        // An older version of the weather app is installed. The update notification is posted
        // instead of a new-app one, even though this first run also sees apps it never saw before.
        Emulated.install("com.example.weather", 200);
        Emulated.sims("25001");
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertNull(notifications.getNotification(R.layout.appclub_notification_newapp));
        Notification notification = notifications.getNotification(R.layout.appclub_notification_appupdates);
        assertEquals("Weather", text(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries the updated package under "update".
        assertEquals(Arrays.asList("com.example.weather"), tap.getStringArrayListExtra("update"));

        // the tap shows the notified list without asking the store, then the app's details
        Emulated.stopServers();
        try {
            AssistantPrefs.setAgreementAccepted(app);
            // The activity is only created, not resumed, yet it starts the details screen for the
            // updated package.
            StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, tap).create().get();
            Emulated.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent details = shadowOf(activity).getNextStartedActivity();
            assertEquals(PagerDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("com.example.weather", details.getStringExtra("package"));
            assertEquals(4, ((ListView) activity.findViewById(R.id.app_list)).getAdapter().getCount());
            assertTrue(Tracker.sent.toString().contains("update notification clicked"));
        } finally {
            Emulated.startServers();
        }
    }

    @Test
    public void notificationsOffFetchNothingAndAStoreErrorFails() {
        Emulated.sims("25001");
        Emulated.stopServers();
        try {
            AppPreferences.getInstance(app).setNotificationsEnabled(false);
            // With notifications off, the run succeeds without reaching the stopped store. Turned
            // back on, the unreachable store makes the run fail and post nothing.
            assertTrue(run() instanceof ListenableWorker.Result.Success);
            AppPreferences.getInstance(app).setNotificationsEnabled(true);
            assertTrue(run() instanceof ListenableWorker.Result.Failure);
            assertEquals(0, notifications.size());
        } finally {
            Emulated.startServers();
        }
    }

    @Test
    public void leavingTheCatalogueSchedulesTheCheckAndOpeningItStopsIt() {
        Emulated.sims("25002");
        AssistantPrefs.setAgreementAccepted(app);
        ActivityController<StartupActivity> left = Robolectric.buildActivity(StartupActivity.class).setup();
        // Waiting for two rows makes sure the list has loaded before the catalogue is left.
        Emulated.waitFor(() -> ((ListView) left.get().findViewById(R.id.app_list)).getAdapter().getCount() == 2);
        left.pause().stop().destroy();
        // Leaving enqueues the work, and its run posts the new-app notification.
        Emulated.waitFor(() -> notifications.getNotification(R.layout.appclub_notification_newapp) != null);

        // it ran and waits for the next hour; enqueued again, the same work is kept
        WorkInfo work = Emulated.uniqueWork(TAG);
        // After running, the periodic work waits as ENQUEUED with a one-hour interval and a
        // one-hour flex.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        WorkSpec spec = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString());
        assertEquals(TimeUnit.HOURS.toMillis(1), spec.intervalDuration);
        assertEquals(TimeUnit.HOURS.toMillis(1), spec.flexDuration);
        // Enqueueing again under the same name keeps the existing work, so its id stays the same.
        WorkScheduler.enqueueHourlyWork(AppUpdateWorker.class, TAG);
        assertEquals(work.getId(), Emulated.uniqueWork(TAG).getId());

        StartupActivity opened = Robolectric.buildActivity(StartupActivity.class).create().get();
        // Opening the catalogue, with create alone, cancels the unique work and leaves no
        // notification posted.
        assertEquals(WorkInfo.State.CANCELLED, Emulated.uniqueWork(TAG).getState());
        assertEquals(0, notifications.size());
        // The list still loads after the cancellation.
        Emulated.waitFor(() -> ((ListView) opened.findViewById(R.id.app_list)).getAdapter().getCount() == 2);
    }
}
