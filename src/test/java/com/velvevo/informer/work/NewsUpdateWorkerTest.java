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

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.gms.analytics.h;
import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.Emulated;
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

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NewsUpdateWorkerTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private NewsPreferences settings;

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25001");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        settings = NewsPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    private ListenableWorker.Result run() {
        return new NewsUpdateWorker(app, new WorkerParameters(UUID.randomUUID(), app)).doWork();
    }

    private Notification shown() {
        return notifications.getNotification(R.drawable.informer_lg_logo2);
    }

    @Test
    public void freshItemIsNotifiedAndTheTapOpensTheReader() throws Exception {
        settings.prefs.edit().putString("PREFS_NEWS_LIST", "2").commit();
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        Notification notification = shown();
        assertEquals("informer_channel", notification.getChannelId());
        assertEquals("Notes 1.2 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.number);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        NewsUpdateWorker.cancelNotification(app);
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertNull(shown());

        AssistantPrefs.setAgreementAccepted(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final InformerMainActivity activity = Robolectric.buildActivity(InformerMainActivity.class, tap).setup().get();
        for (int i = 0; i < 200 && activity.getNewsItems() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, activity.getNewsItems().length);
        assertTrue(h.sent.stream().anyMatch(hit -> "notification clicked".equals(hit.get("action"))
                && hit.get("label").contains("Notes 1.2 is out")));
    }

    @Test
    public void readingLowersTheNumberAndReadingAllCancelsIt() {
        run();
        assertEquals(2, shown().number);
        settings.markAsRead(3);
        NewsUpdateWorker.updateBadgeCount(app);
        assertEquals(1, shown().number);
        settings.markAsRead(2);
        NewsUpdateWorker.updateBadgeCount(app);
        assertNull(shown());
    }

    @Test
    public void autorunOffDoesNothingAndAFailedFetchFails() {
        settings.prefs.edit().putBoolean("PREFS_AUTORUN_BOOT", false).commit();
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertEquals(0, notifications.size());
        settings.prefs.edit().putBoolean("PREFS_AUTORUN_BOOT", true).commit();
        Emulated.stopServers();
        assertTrue(run() instanceof ListenableWorker.Result.Failure);
        assertEquals(0, notifications.size());
        assertNull(settings.getNewsList());
    }
}
