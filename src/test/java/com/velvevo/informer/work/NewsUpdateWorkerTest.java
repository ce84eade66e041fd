/*
 * Checks the news update worker end to end under Robolectric. Each test calls the worker's doWork
 * directly against the local servers started in setUp, then reads the shadowed notification
 * manager, the launcher badge broadcasts and the shared preferences. The first test follows a
 * notification from the worker into the reader activity through the tap intent it carries, and
 * watches the badge fall as items are read. The second covers the autorun switch and a fetch made
 * with the servers down. setUp must run before any helper, since the helpers read the app and the
 * shadows it stores.
 */
package com.velvevo.informer.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.work.ListenableWorker;

import com.google.android.gms.analytics.Tracker;
import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.Emulated;
import com.lge.assistant.MainActivity;
import com.lge.assistant.R;
import com.velvevo.informer.NewsPreferences;
import com.velvevo.informer.activity.InformerMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsUpdateWorkerTest {
    private Application app;
    /**
     * Shadow of the system notification manager, read by shown() and by the size checks.
     */
    private ShadowNotificationManager notifications;
    private NewsPreferences settings;

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        // A network operator is set on the telephony shadow before any run, so every worker run
        // and the reader below see the same one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25001");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        settings = NewsPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    /**
     * Builds a new worker on each call and runs doWork on the test thread, so its result and side
     * effects are in place when it returns.
     */
    private ListenableWorker.Result run() {
        return new NewsUpdateWorker(app, Emulated.workerParameters()).doWork();
    }

    /**
     * Looks up the notification posted under the id R.drawable.informer_lg_logo2; null when none
     * is shown or it was cancelled.
     */
    private Notification shown() {
        return notifications.getNotification(R.drawable.informer_lg_logo2);
    }

    /** The unread count of the last badge broadcast to the launcher. */
    private int badge() {
        // Keeps only the badge-count broadcasts and reduces them to the last one, so the latest
        // count wins; get() throws when none was sent, failing the test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = sent.stream().filter(intent -> "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                .reduce((first, second) -> second).get();
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        // The default of -1 makes a missing count extra show up as a wrong number rather than as a
        // plausible zero.
        return badge.getIntExtra("badge_count", -1);
    }

    @Test
    public void freshItemsAreNotifiedTheTapOpensTheReaderAndReadingLowersTheBadge() throws Exception {
        // With this PREFS_NEWS_LIST value stored before the first run, the run reports three items
        // in both the notification number and the badge.
        settings.prefs.edit().putString("PREFS_NEWS_LIST", "2").commit();
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        Notification notification = shown();
        assertEquals("informer_channel", notification.getChannelId());
        assertEquals("Notes 1.2 is out, Welcome", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);
        assertEquals(3, badge());
        // The saved intent of the content PendingIntent is kept so that the reader can later be
        // launched as a real tap would launch it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // After cancelling, a second run over the same feed posts nothing, so items already
        // notified are not announced again.
        NewsUpdateWorker.cancelNotification(app);
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertNull(shown());

        // The agreement and a connected Wi-Fi network are set only after the worker runs, for the
        // reader activity started from the tap intent.
        AssistantPrefs.setAgreementAccepted(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final InformerMainActivity activity = Robolectric.buildActivity(InformerMainActivity.class, tap).setup().get();
        Emulated.waitFor(() -> activity.getNewsItems() != null);
        assertEquals(3, activity.getNewsItems().length);
        // The tap must leave a hit in Tracker.sent with the action "notification clicked" and a
        // label containing the notified title.
        assertTrue(Tracker.sent.stream().anyMatch(hit -> "notification clicked".equals(hit.get("action"))
                && hit.get("label").contains("Notes 1.2 is out")));

        // Half a second of main-looper time lets the reader's posted work run; the badge then
        // shows 2, one fewer than the 3 notified.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, badge());
        ListView list = activity.findViewById(R.id.news_listview);
        // Rows 1 and 2 are clicked, each followed by the same idle, taking the badge from 2 down
        // to 0, one per opened item.
        for (int row = 1; row < 3; row++) {
            list.performItemClick(null, row, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(0, badge());
    }

    @Test
    public void autorunOffDoesNothingAndAFailedFetchFails() {
        // With autorun off, the run still succeeds but posts nothing.
        settings.prefs.edit().putBoolean("PREFS_AUTORUN_BOOT", false).commit();
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertEquals(0, notifications.size());
        settings.prefs.edit().putBoolean("PREFS_AUTORUN_BOOT", true).commit();
        // With the servers stopped, the fetch fails: the run returns Failure, posts nothing and
        // stores no news list.
        Emulated.stopServers();
        assertTrue(run() instanceof ListenableWorker.Result.Failure);
        assertEquals(0, notifications.size());
        assertNull(settings.getNewsList());
    }
}
