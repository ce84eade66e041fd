/*
 * Robolectric tests for HelpDeskActivity, which shows a call button per SIM slot. Numbers come
 * from bundled data, from phones.xml on the stub helpdesk server, or from the settings, and they
 * are kept in default SharedPreferences under the first three digits of the SIM code. The servers
 * run once for the whole class, and each test resets the emulated device. started() builds the
 * activity and waits for sim1_progress to hide, and settings() drives a full round trip through
 * SettingsActivity and back. await() polls while running the main looper, so results from
 * background loading get delivered.
 */
package com.velvevo.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lge.assistant.Emulated;
import com.lge.assistant.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HelpDeskActivityTest {
    /** The platform refuses ACTION_CALL with a SecurityException while CALL_PHONE is not granted. */
    @Implements(Instrumentation.class)
    public static class CallPermissionInstrumentation extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (Intent.ACTION_CALL.equals(intent.getAction())
                    && who.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: starting " + intent + " requires CALL_PHONE");
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    /**
     * Default shared preferences of the current application; tests preset helpdesk_prefs_update,
     * updateTime and per-code numbers in them before building the activity.
     */
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServers() {
        Emulated.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Emulated.stopServers();
    }

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        // Fetched per test because each test runs with a new application.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pause; each pause of 20 ms is followed by idling the
        // main looper. After 500 rounds, about 10 seconds, the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ActivityController<HelpDeskActivity> started() throws InterruptedException {
        ActivityController<HelpDeskActivity> controller = Robolectric.buildActivity(HelpDeskActivity.class).setup();
        View progress = controller.get().findViewById(R.id.sim1_progress);
        // Hiding sim1_progress is the sign that the numbers have loaded.
        await(() -> progress.getVisibility() == View.GONE);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the settings from the menu, lets {@code edit} change them and returns to the helpline by the up arrow. */
    private static void settings(ActivityController<HelpDeskActivity> controller, java.util.function.Consumer<PreferenceFragment> edit) {
        HelpDeskActivity activity = controller.get();
        // The menu item starts SettingsActivity for a result, taken here so it can be answered
        // later.
        shadowOf(activity).clickMenuItem(R.id.menu_helpdesk_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The helpline is paused and stopped as if the settings screen covered it.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        edit.accept((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame));
        // The up arrow must finish the settings screen, or no result would be ready to deliver.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Restart, result delivery and resume come in the platform's order, so the result arrives
        // before the helpline resumes.
        controller.restart();
        shadowOf(activity).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
    }

    private static void enterPhone(PreferenceFragment fragment, String phone) {
        EditTextPreference pref = (EditTextPreference) fragment.findPreference("helpdesk_prefs_phone");
        // The text is set, then onDialogClosed(true) is called by reflection as a press of OK,
        // which saves the value through the preference's change path.
        pref.getEditText().setText(phone);
        ReflectionHelpers.callInstanceMethod(pref, "onDialogClosed", ClassParameter.from(boolean.class, true));
    }

    private static void clickUpdate(PreferenceFragment fragment) {
        // performClick by reflection acts as a user tap on the update preference, flipping its
        // stored boolean.
        ReflectionHelpers.callInstanceMethod(fragment.findPreference("helpdesk_prefs_update"), "performClick",
                ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
    }

    @Test
    public void oneSimShowsBundledNumberThenTheUpdatedOne() throws Exception {
        Emulated.sims("25001");
        // With updates off, the number comes from bundled data (0101); when the flag is left
        // unset, as in other tests, the fetched 0201 is shown.
        prefs.edit().putBoolean("helpdesk_prefs_update", false).apply();
        PausedExecutorService held = new PausedExecutorService();
        // AsyncTasks are held unrun, so the menu is checked while loading is unfinished and
        // settings stay hidden.
        ShadowPausedAsyncTask.overrideExecutor(held);
        ActivityController<HelpDeskActivity> controller = Robolectric.buildActivity(HelpDeskActivity.class).setup();
        HelpDeskActivity activity = controller.get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_helpdesk_settings).isVisible());
        // The default executor is restored before the held tasks run, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.runAll();
        Button call = activity.findViewById(R.id.sim1_call_button);
        await(() -> call.getVisibility() == View.VISIBLE);
        activity.onPrepareOptionsMenu(menu);
        // After loading, the about item becomes visible and opens AboutActivity.
        assertTrue(menu.findItem(R.id.menu_helpdesk_about).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_helpdesk_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("8-800-555-0101", call.getText().toString());
        // A single SIM shows the plain SIM icon, hides the second box and uses call_text.
        assertEquals(R.drawable.helpdesk_ic_sim, shadowOf(call.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.sim_box2).getVisibility());
        assertEquals(activity.getString(R.string.helpdesk_call_text), text(activity, R.id.main_text));
        Intent intent = (Intent) call.getTag();
        assertEquals("tel:8-800-555-0101", intent.getDataString());
        // With one SIM, the call intent carries no slot extra.
        assertFalse(intent.hasExtra("slot"));

        // Turning the update on in settings makes the returned helpline fetch and show 0201, and
        // the flag is then stored as true.
        settings(controller, fragment -> clickUpdate(fragment));
        await(() -> "8-800-555-0201".equals(call.getText().toString()));
        assertTrue(prefs.getBoolean("helpdesk_prefs_update", false));
    }

    @Test
    public void twoSimsShowTwoButtonsForTheirSlots() throws Exception {
        // Each slot's number follows its own code, and each intent is an ACTION_CALL carrying slot
        // 0 or 1; the second button uses the sim2 icon.
        Emulated.sims("25501", "31026");
        HelpDeskActivity activity = started().get();
        assertEquals(activity.getString(R.string.helpdesk_main_text), text(activity, R.id.main_text));
        Intent first = (Intent) activity.findViewById(R.id.sim1_call_button).getTag();
        Intent second = (Intent) activity.findViewById(R.id.sim2_call_button).getTag();
        assertEquals(Intent.ACTION_CALL, second.getAction());
        assertEquals("tel:0-800-555-0202", first.getDataString());
        assertEquals("tel:1-800-555-0204", second.getDataString());
        assertEquals(0, first.getIntExtra("slot", -1));
        assertEquals(1, second.getIntExtra("slot", -1));
        Button secondButton = activity.findViewById(R.id.sim2_call_button);
        assertEquals(View.VISIBLE, secondButton.getVisibility());
        assertEquals(R.drawable.helpdesk_ic_sim2, shadowOf(secondButton.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void noSimOrUnknownCountryShowsItsMessage() throws Exception {
        // With no SIM, slot one shows the SIM error, its call button is hidden, and the second box
        // is hidden too.
        Emulated.sims();
        HelpDeskActivity activity = started().get();
        assertEquals(activity.getString(R.string.helpdesk_sim_error_message), text(activity, R.id.sim1_message));
        assertEquals(View.GONE, activity.findViewById(R.id.sim1_call_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sim_box2).getVisibility());

        // A SIM whose code has no number shows the general error message.
        Emulated.sims("40401");
        activity = started().get();
        assertEquals(activity.getString(R.string.helpdesk_error_message), text(activity, R.id.sim1_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sim1_message).getVisibility());
    }

    @Test
    @Config(shadows = CallPermissionInstrumentation.class)
    public void refusedCallShowsToastAndChatOpensItsPage() throws Exception {
        Emulated.sims("25001");
        HelpDeskActivity activity = started().get();
        // Without CALL_PHONE, the shadow throws; the activity shows the no_permissions toast and
        // nothing is recorded as started.
        activity.findViewById(R.id.sim1_call_button).performClick();
        assertEquals(activity.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, the same click starts the call with the fetched number.
        activity.findViewById(R.id.sim1_call_button).performClick();
        assertEquals("tel:8-800-555-0201", shadowOf(activity).getNextStartedActivity().getDataString());

        // The chat button opens an ACTION_VIEW intent for its page.
        activity.findViewById(R.id.chat_button).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("http://chat.helpdesk.example:8096/chat/", chat.getDataString());
    }

    @Test
    public void settingsReturnANewNumberAndAnEmptiedOneRestoresTheBundled() throws Exception {
        Emulated.sims("25001");
        // The SIM and the network operator both report 25001.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class))
                .setNetworkOperator("25001");
        prefs.edit().putBoolean("helpdesk_prefs_update", false).apply();
        ActivityController<HelpDeskActivity> controller = started();
        Button call = controller.get().findViewById(R.id.sim1_call_button);

        settings(controller, fragment -> {
            // The phone field starts with the bundled number.
            assertEquals("8-800-555-0101", ((EditTextPreference) fragment.findPreference("helpdesk_prefs_phone")).getText());
            enterPhone(fragment, "8-800-555-0999");
        });
        await(() -> "8-800-555-0999".equals(call.getText().toString()));
        // The entered number is saved under "250", the first three digits of the SIM code.
        assertEquals("8-800-555-0999", prefs.getString("250", null));

        // An emptied entry brings back the bundled number and writes it under the same key.
        settings(controller, fragment -> enterPhone(fragment, ""));
        await(() -> "8-800-555-0101".equals(call.getText().toString()));
        assertEquals("8-800-555-0101", prefs.getString("250", null));
    }

    @Test
    public void numbersUpdateWhenForcedOrOnceTheStoredDayHasPassed() throws Exception {
        Emulated.sims("25001");
        StubServers.served.clear();
        long now = System.currentTimeMillis();
        // An updateTime an hour ahead keeps the start from fetching, so the stored number is
        // shown.
        prefs.edit().putLong("updateTime", now + 3_600_000).putString("250", "stored").apply();
        ActivityController<HelpDeskActivity> controller = started();
        HelpDeskActivity activity = controller.get();
        assertEquals("stored", text(activity, R.id.sim1_call_button));

        settings(controller, fragment -> {
            clickUpdate(fragment); // the update switch off and on again
            clickUpdate(fragment);
        });
        // The forced update fetches and moves updateTime later than now but less than a day
        // (86,400,000 ms) ahead.
        await(() -> "8-800-555-0201".equals(text(activity, R.id.sim1_call_button)));
        long next = prefs.getLong("updateTime", 0);
        assertTrue(next > now && next < now + 86_400_000);
        // The fetch goes over https only; removing the URL from the log lets the reopen check
        // below see only new requests.
        assertTrue(StubServers.served.remove("https://helpdesk.example/helpdesk/phones.xml"));
        assertFalse(StubServers.served.contains("http://helpdesk.example/helpdesk/phones.xml"));

        controller.pause().stop().restart().resume(); // reopened the same day: no forced update again
        await(() -> activity.findViewById(R.id.sim1_progress).getVisibility() == View.GONE);
        // After the reopen, no new fetch appears in the log.
        assertFalse(StubServers.served.contains("https://helpdesk.example/helpdesk/phones.xml"));

        // parsePhonesXml stores each country's phone under its code and leaves the other codes as
        // they were.
        activity.parsePhonesXml(new ByteArrayInputStream(
                "<countries><country phone=\"9-0\" code=\"404\"/></countries>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("9-0", prefs.getString("404", null));
        assertEquals("8-800-555-0201", prefs.getString("250", null));
    }
}
