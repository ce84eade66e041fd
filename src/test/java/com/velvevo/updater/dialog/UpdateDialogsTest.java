/*
 * Checks the refusals of UpdateDialogs.checkMemory against StatFs figures registered by the test,
 * and the used-space sum of MemoryCheckUtils for a large partition. On refusal checkMemory returns
 * false and shows an AlertDialog whose message names the reason; refuses asserts both for a given
 * message resource.
 */
package com.velvevo.updater.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;

import com.lge.assistant.Emulated;
import com.velvevo.updater.R;
import com.velvevo.updater.downloader.Info;
import com.velvevo.updater.service.MemoryCheckUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogsTest {
    private static void refuses(Activity activity, Info info, int message) {
        // The listener passed is empty; only the false result and the latest dialog's message are
        // checked.
        assertFalse(UpdateDialogs.checkMemory(activity, dialog -> { }, info));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void checkMemoryRefusesWithoutRoomForThePackage() {
        Emulated.vendorDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Info info = new Info("http://apps.store.example/", "com.example.notes", "com.example.notes.apk", 612, 12);
        File storage = Environment.getExternalStorageDirectory();
        // Both storages report 100 blocks with none free or available, so the external check
        // refuses first.
        ShadowStatFs.registerStats(storage, 100, 0, 0);
        ShadowStatFs.registerStats("/data/data", 100, 0, 0);
        refuses(activity, info, R.string.not_enough_mem_sd);

        // External storage now has all 100 blocks free, which moves the refusal to internal
        // memory. That dialog's positive button leads to the app management settings.
        ShadowStatFs.registerStats(storage, 100, 100, 100);
        refuses(activity, info, R.string.not_enough_mem_internal);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, and idling runs it before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With external storage moved to a folder that does not exist, the refusal names the
        // missing card instead.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "unmounted").toPath());
        refuses(activity, info, R.string.no_sd);
    }

    @Test
    public void usedSpaceOverTwoGigabytesIsCountedWhole() {
        // a million blocks of 4,096 bytes, none free
        ShadowStatFs.registerStats("/data/data", 1000000, 0, 0);
        // 1,000,000 × 4,096 = 4,096,000,000 bytes, above Integer.MAX_VALUE (2,147,483,647); the
        // expected long shows the product is not wrapped to an int.
        assertEquals(4096000000L, MemoryCheckUtils.getUsedInternalMemory());
    }
}
