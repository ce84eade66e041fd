/*
 * Robolectric tests for the main screen. On a vendor device each entry and its arrow start the
 * matching section and send an analytics hit; another device gets a dialog that can only close the
 * app. A third test checks that the screen caps the font scale while it lives, sets a custom
 * typeface on its texts and asks only for permissions not yet granted.
 */
package com.lge.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.velvevo.essential.activity.StartupActivity;
import com.velvevo.helpdesk.HelpDeskActivity;
import com.velvevo.helpdesk.HelpDeskEmailActivity;
import com.velvevo.informer.activity.InformerMainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Emulated.vendorDevice();
    }

    @Test
    public void entriesOpenTheirSectionsAndReportThem() {
        // With telephony present the helpline entries start HelpDeskActivity; the last step below
        // changes the device state to reach the email screen instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A vendor device shows no dialog at start.
        assertNull(ShadowDialog.getLatestDialog());
        int[] views = {R.id.appclub, R.id.appclub_arrow, R.id.informer, R.id.informer_arrow,
                R.id.helpdesk, R.id.helpdesk_arrow};
        Class<?>[] screens = {StartupActivity.class, InformerMainActivity.class, HelpDeskActivity.class};
        String[] sections = {"AppClub", "Informer", "Helpdesk"};
        // views holds pairs of entry then arrow, so i / 2 picks the section: i = 3
        // (informer_arrow) gives 1, that is InformerMainActivity and "Informer".
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            assertEquals(screens[i / 2].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // resetStatics cleared Tracker.sent, so the last hit belongs to the click just made.
            Map<String, String> hit = Tracker.sent.get(Tracker.sent.size() - 1);
            assertEquals("Main Screen", hit.get("category"));
            assertEquals(sections[i / 2], hit.get("action"));
        }
        // A device still in its first setup, in airplane mode: the helpline offers email only.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        ShadowSettings.setAirplaneMode(true);
        activity.findViewById(R.id.helpdesk_arrow).performClick();
        assertEquals(HelpDeskEmailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherDeviceGetsDialogWhoseOkFinishes() {
        Emulated.otherDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back or a tap outside cannot dismiss it; only its button can.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click reaches the listener through a handler message, so the looper must run
        // before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenCapsFontScaleSetsFontAndAsksMissingPermissions() {
        // The scale is set before the activity is built, so the screen sees 1.3 when it is
        // created.
        RuntimeEnvironment.setFontScale(1.3f);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Inside the activity the scale reads 1.0 although the device is at 1.3.
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0);
        // 14sp at mdpi, inflated after the cap
        assertEquals(14f, ((TextView) activity.findViewById(R.id.txt_informer_descr)).getTextSize(), 0.01);
        for (int id : new int[] {R.id.main_toolbar_title, R.id.txt_appclub_descr,
                R.id.txt_informer_descr, R.id.txt_helpdesk_descr}) {
            TextView text = activity.findViewById(id);
            assertEquals("fonts/LGSmHaR.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        }
        // getLastRequestedPermission holds the array passed to the latest permission request.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, asked.size());
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));
        // CALL_PHONE was granted before start and is left out, while READ_PHONE_STATE, not
        // granted, is asked for.
        assertFalse(asked.contains(Manifest.permission.CALL_PHONE));
        controller.destroy();
        // After destroy the resources read 1.3 again: the cap is undone when the screen goes.
        assertEquals(1.3f, activity.getResources().getConfiguration().fontScale, 0);
    }
}
