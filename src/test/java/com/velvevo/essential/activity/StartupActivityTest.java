/*
 * Robolectric tests for StartupActivity, the store catalogue screen, run against an emulated
 * vendor device, SIM codes, installed packages and stub servers that are started before and
 * stopped after every test. Most tests set SIM codes and installed versions through Emulated, then
 * call open(), which marks the agreement accepted, builds the activity and waits for loading to
 * end. They then read the list through names(), which turns each adapter row into its title plus
 * an install mark. Tests share the stub servers' served-URL log and the preferences held by
 * AssistantPrefs and AppPreferences, so any test that counts requests clears the log first.
 */
package com.velvevo.essential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.Emulated;
import com.lge.assistant.R;
import com.velvevo.essential.AppPreferences;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    /**
     * Application of the current Robolectric environment, fetched anew in each setUp, so
     * preferences written by one test do not carry into the next.
     */
    private Application app;

    @Before
    public void setUp() {
        // The device is emulated before the servers start, and both happen before the activity is
        // built.
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted so that code checking it for SIM information finds it
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // Tests that stop the servers themselves restart them in a finally block, so this stop
        // always has running servers to stop.
        Emulated.stopServers();
    }

    /** Opens the catalogue with the agreement accepted and waits until it has loaded. */
    private ActivityController<StartupActivity> open(Intent intent) {
        // Accepting the agreement first means no AgreementActivity is asked for, and agreementGate
        // shows that request happens only while it is unset; setup() then runs the activity
        // through create, start and resume.
        AssistantPrefs.setAgreementAccepted(app);
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        waitLoaded(controller.get());
        return controller;
    }

    private static void waitLoaded(StartupActivity activity) {
        // Loading counts as finished only once the progress_apps view is GONE, and
        // Emulated.waitFor polls until then.
        Emulated.waitFor(() -> activity.findViewById(R.id.progress_apps).getVisibility() == View.GONE);
    }

    /**
     * Builds each row fresh through the adapter without a recycled view, and appends "*" when the
     * row's installed icon is visible; an installed radio app therefore reads "Radio*". The whole
     * list is compared, so both order and marks matter.
     */
    private static List<String> names(StartupActivity activity) {
        ListView list = activity.findViewById(R.id.app_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.txt_app_name)).getText().toString();
            boolean installed = row.findViewById(R.id.img_app_installed).getVisibility() == View.VISIBLE;
            names.add(installed ? name + "*" : name);
        }
        return names;
    }

    @Test
    public void showsTheStoreListForTheSimCode() {
        // Radio is installed at version 9, so its row carries the install mark.
        Emulated.install("com.example.radio", 9);
        Emulated.sims("25001");
        // The log is cleared so that the checks below see only requests made by this opening.
        StubServers.served.clear();
        StartupActivity activity = open(new Intent(app, StartupActivity.class)).get();
        assertEquals(Arrays.asList("Backup", "Radio*", "Weather", "Notes"), names(activity));
        // The entry endpoint must be requested over https, and the next line makes sure it is
        // never also asked over plain http.
        assertTrue(StubServers.served.contains("https://apps.store.example/api/entry.php"));
        assertFalse(StubServers.served.contains("http://apps.store.example/api/entry.php"));

        // Only the SIM code changes before the second opening, and the list shrinks to two
        // entries, so the catalogue is fetched per SIM code each time it opens.
        Emulated.sims("25002");
        assertEquals(Arrays.asList("Radio*", "Notes"), names(open(new Intent(app, StartupActivity.class)).get()));
    }

    @Test
    public void agreementGate() {
        Emulated.sims("25002");
        // With no agreement stored, creation starts AgreementActivity for a result instead of
        // loading.
        StartupActivity declined = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent asked = shadowOf(declined).getNextStartedActivityForResult().intent;
        assertEquals(AgreementActivity.class.getName(), asked.getComponent().getClassName());
        // A cancelled result finishes the catalogue and leaves the agreement unaccepted.
        shadowOf(declined).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());
        assertFalse(AssistantPrefs.isAgreementAccepted(app));

        StartupActivity accepted = Robolectric.buildActivity(StartupActivity.class).setup().get();
        asked = shadowOf(accepted).getNextStartedActivityForResult().intent;
        // The agreement opened from the gate shows its agree_container; its accept click sets the
        // result code that is passed back below.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, asked).setup().get();
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.agree_container).getVisibility());
        agreement.findViewById(R.id.accept_btn).performClick();
        shadowOf(accepted).receiveResult(asked, shadowOf(agreement).getResultCode(), null);
        waitLoaded(accepted);
        // No app is installed in this test, so neither row carries the install mark.
        assertEquals(Arrays.asList("Radio", "Notes"), names(accepted));

        StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Acceptance has been stored, so a third start asks for nothing.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        waitLoaded(again);
    }

    @Test
    public void openDetailAndRowTapOpenTheDetails() {
        Emulated.sims("25001");
        StartupActivity activity = open(new Intent(app, StartupActivity.class)
                .putExtra("open_detail", "com.example.weather")).get();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PagerDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.weather", details.getStringExtra("package"));

        ListView list = activity.findViewById(R.id.app_list);
        // Position 1 of the SIM 25001 list (Backup, Radio, Weather, Notes) is Radio, so the row
        // tap opens com.example.radio.
        list.performItemClick(null, 1, 1);
        assertEquals("com.example.radio", shadowOf(activity).getNextStartedActivity().getStringExtra("package"));
    }

    @Test
    public void menuOpensAboutAndAgreementAndTogglesNotifications() {
        Emulated.sims("25002");
        ActivityController<StartupActivity> controller = open(new Intent(app, StartupActivity.class));
        StartupActivity activity = controller.get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem notifications = menu.findItem(R.id.menu_appclub_notifications);
        // Notifications start checked; one selection both unchecks the item and stores the setting
        // as off.
        assertTrue(notifications.isChecked());
        activity.onOptionsItemSelected(notifications);
        assertFalse(notifications.isChecked());
        assertFalse(AppPreferences.getInstance(app).isNotificationsEnabled());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_appclub_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen shows a version containing "2.1.4", and its feedback button starts an
        // ACTION_SENDTO intent.
        assertTrue(((TextView) aboutScreen.findViewById(R.id.about_txt_version)).getText().toString().contains("2.1.4"));
        aboutScreen.findViewById(R.id.about_btn_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(aboutScreen).getNextStartedActivity().getAction());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_appclub_agreement));
        Intent view = shadowOf(activity).getNextStartedActivity();
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, view).setup().get();
        // Opened from the menu, the agreement hides agree_container, which the gate shows.
        assertEquals(View.GONE, agreement.findViewById(R.id.agree_container).getVisibility());

        // with notifications off, leaving the catalogue schedules no background check
        controller.pause().stop().destroy();
        assertFalse(AppPreferences.getInstance(app).prefs.getBoolean("APPCLUB_WRKMNGER_STARTED", false));
    }

    @Test
    public void unreachableStoreOrNoNetworkShowsAMessage() {
        Emulated.sims("25001");
        // With the stub store stopped, loading ends with the store error text; the finally block
        // restarts the servers for the offline check and for tearDown.
        Emulated.stopServers();
        try {
            StartupActivity activity = open(new Intent(app, StartupActivity.class)).get();
            assertEquals(app.getString(R.string.appclub_store_error),
                    ((TextView) activity.findViewById(R.id.txt_apps_message)).getText().toString());
        } finally {
            Emulated.startServers();
        }
        // Clearing the active network gives the no-connection text even while the servers run.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartupActivity offline = open(new Intent(app, StartupActivity.class)).get();
        assertEquals(app.getString(R.string.appclub_no_connection),
                ((TextView) offline.findViewById(R.id.txt_apps_message)).getText().toString());
    }

    @Test
    public void installCheckAndCarrierCodes() {
        Emulated.install("com.example.notes", 12);
        Emulated.install("com.example.radio", 5);
        // checkInstall compares the installed version with the given one: 12 against 12 is
        // installed with no update, 5 against 9 is an update, and a missing package is neither.
        StartupActivity.InstallCheck same = StartupActivity.checkInstall(app, "com.example.notes", 12);
        StartupActivity.InstallCheck older = StartupActivity.checkInstall(app, "com.example.radio", 9);
        StartupActivity.InstallCheck missing = StartupActivity.checkInstall(app, "com.example.weather", 201);
        assertTrue(same.installed && !same.updateAvailable);
        assertTrue(older.installed && older.updateAvailable);
        assertFalse(missing.installed || missing.updateAvailable);

        // With no SIM there is still exactly one CarrierCode, holding -1 for both mcc and mnc.
        Emulated.sims();
        StartupActivity.CarrierCode[] none = StartupActivity.getCarrierCodes();
        assertEquals(1, none.length);
        assertEquals("-1/-1", none[0].mcc + "/" + none[0].mnc);
        // The empty first SIM adds no entry ahead of the second, and "310260" splits into mcc
        // "310" and mnc "260".
        Emulated.sims("", "310260");
        StartupActivity.CarrierCode[] second = StartupActivity.getCarrierCodes();
        assertEquals("310/260", second[0].mcc + "/" + second[0].mnc);
        Emulated.sims("25001", "25002");
        assertEquals(2, StartupActivity.getCarrierCodes().length);
    }

    @Test
    public void restrictedUntilSetupEndsOrTheCatalogueIsLeft() {
        // DEVICE_PROVISIONED at 0 makes the app restricted, and the restriction starts out not
        // lifted.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        assertTrue(StartupActivity.isRestricted(app));
        assertFalse(StartupActivity.isRestrictionLifted());
        Emulated.sims("25002");
        // Notifications are turned off before the catalogue opens and is then left.
        AppPreferences.getInstance(app).setNotificationsEnabled(false);
        open(new Intent(app, StartupActivity.class)).pause().stop().destroy();
        // Leaving the catalogue through pause, stop and destroy lifts the restriction.
        assertTrue(StartupActivity.isRestrictionLifted());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Once the device counts as provisioned, isRestricted is false.
        assertFalse(StartupActivity.isRestricted(app));
    }
}
