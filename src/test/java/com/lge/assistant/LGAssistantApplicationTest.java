/*
 * Robolectric tests for the application class: the notification channels and crash reporting set
 * up at start, the rule deciding whether the service may run, the vendor checks over Build values,
 * and finding a dialer either from a system feature or from the phone package's activities. Each
 * test starts from Emulated.vendorDevice and the application Robolectric created for it.
 */
package com.lge.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.Tracker;
import com.velvevo.essential.activity.StartupActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LGAssistantApplicationTest {
    private LGAssistantApplication app;

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        app = (LGAssistantApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startMakesChannelsAndCrashReports() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channels already exist because Robolectric ran the application's onCreate before the
        // test body.
        assertEquals("News", notifications.getNotificationChannel("informer_channel").getName().toString());
        assertEquals("App catalogue", notifications.getNotificationChannel("appclub_channel").getName().toString());

        // The default handler is saved and put back in finally, so the reporter installed here
        // cannot leak into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The reporter's inner handler records each throwable it receives, which shows whether the
        // crash is passed on.
        ExceptionReporter reporter = new ExceptionReporter(new Tracker(), (thread, e) -> handedOn.add(e));
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        try {
            // onCreate runs again with this reporter in place; it must keep the reporter as
            // default handler and only give it a CrashReportFormatter as its exception parser.
            app.onCreate();
            assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());
            assertTrue(reporter.getExceptionParser() instanceof CrashReportFormatter);
            Throwable crash = new IllegalStateException("boom");
            reporter.uncaughtException(new Thread("worker"), crash);
            // The report lists model, API level, fingerprint and thread name, each followed by
            // four spaces, then the exception with its stack trace.
            assertTrue(reporter.lastReport, reporter.lastReport.startsWith("model=LM-TEST    API:35    fingerprint="
                    + Build.FINGERPRINT + "    Thread: worker    Exception: \n      java.lang.IllegalStateException: boom\n\tat "));
            // The same text goes out as the description of the last analytics hit.
            assertEquals(reporter.lastReport, Tracker.sent.get(Tracker.sent.size() - 1).get("description"));
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void serviceNeedsDialerAndNoRestrictedAirplaneMode() {
        // Trace of the rule: without telephony the answer is false, and with telephony alone it is
        // true. Airplane mode on a provisioned device changes nothing, while an unprovisioned
        // device is refused with or without airplane mode. Lifting the restriction allows it
        // again, unless airplane mode is on.
        assertFalse(LGAssistantApplication.isServiceAllowed(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(LGAssistantApplication.isServiceAllowed(app));
        ShadowSettings.setAirplaneMode(true);
        assertTrue(LGAssistantApplication.isServiceAllowed(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        assertFalse(LGAssistantApplication.isServiceAllowed(app));
        ShadowSettings.setAirplaneMode(false);
        assertFalse(LGAssistantApplication.isServiceAllowed(app));
        // restrictionLifted is a static of StartupActivity; resetStatics sets it back to false for
        // the next test.
        ReflectionHelpers.setStaticField(StartupActivity.class, "restrictionLifted", true);
        assertTrue(LGAssistantApplication.isServiceAllowed(app));
        ShadowSettings.setAirplaneMode(true);
        assertFalse(LGAssistantApplication.isServiceAllowed(app));
    }

    @Test
    public void vendorChecks() {
        // brand, manufacturer, device -> isLgDevice, checkLgDevice
        Object[][] devices = {
                {"LG", "acme", "phone", true, true},
                {"acme", "lge", "phone", true, false},
                {"xlgx", "acme", "phone", false, true},
                {"acme", "acme", "generic", true, false},
                {"acme", "acme", "Generic", false, false},
        };
        // Per the table, isLgDevice accepts brand "LG", manufacturer "lge" or device "generic"
        // (but not "Generic"), and rejects brand "xlgx". checkLgDevice accepts only the "LG" and
        // "xlgx" brands, so the two checks disagree on three rows. ShadowToast.reset clears the
        // previous row's toast, so an expected null means this row showed none.
        for (Object[] device : devices) {
            ShadowToast.reset();
            ShadowBuild.setBrand((String) device[0]);
            ShadowBuild.setManufacturer((String) device[1]);
            ShadowBuild.setDevice((String) device[2]);
            // The message names the row, so a failure shows which device broke.
            assertEquals(device[0] + "/" + device[1] + "/" + device[2], device[3], LGAssistantApplication.isLgDevice());
            assertEquals(device[4], app.checkLgDevice());
            // device[4] == Boolean.TRUE compares identity; it holds because the literal true in
            // the table autoboxes through Boolean.valueOf to the cached Boolean.TRUE.
            assertEquals(device[4] == Boolean.TRUE ? null : "NOT LG device! Assistant", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void dialerFromPhoneDialpadOrTelephony() {
        // Neither the telephony feature nor a phone package is present yet.
        assertFalse(LGAssistantApplication.hasDialer(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(LGAssistantApplication.hasDialer(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // Each call installs com.android.phone again with only the named activity: the emergency
        // dialer alone does not count as a dialer, while either dialpad activity does.
        installPhone("com.android.phone.EmergencyDialer");
        assertFalse(LGAssistantApplication.hasDialer(app));
        installPhone("com.android.phone.LGShowDialpad");
        assertTrue(LGAssistantApplication.hasDialer(app));
        installPhone("com.android.phone.ShowDialpad");
        assertTrue(LGAssistantApplication.hasDialer(app));
    }

    private void installPhone(String activity) {
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        ActivityInfo dialpad = new ActivityInfo();
        dialpad.name = activity;
        dialpad.packageName = phone.packageName;
        phone.activities = new ActivityInfo[] {dialpad};
        shadowOf(app.getPackageManager()).installPackage(phone);
    }
}
