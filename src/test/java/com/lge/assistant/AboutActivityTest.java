/*
 * Robolectric tests for the three About screens and the vendor check they make at start. The first
 * test walks all three on a vendor device: it checks the title, app name, logo, version and build
 * lines, then clicks feedback and privacy and reads the intents they start. The second builds one
 * on another brand and expects it to finish with a toast.
 */
package com.lge.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutScreensShowVersionAndOpenFeedbackAndPrivacy() {
        Emulated.vendorDevice();
        // Parallel arrays: screens[i] must show names[i] and logos[i], so the three arrays keep
        // the same order.
        Class<?>[] screens = {com.velvevo.essential.activity.AboutActivity.class,
                com.velvevo.informer.activity.AboutActivity.class, com.velvevo.helpdesk.AboutActivity.class};
        String[] names = {"App Catalogue", "News Reader", "Helpline"};
        int[] logos = {R.drawable.appclub_about, R.drawable.informer_about, R.drawable.helpdesk_about};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity about = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
            assertFalse(about.isFinishing());
            assertEquals("About", ((android.support.v7.app.AppCompatActivity) about).getSupportActionBar().getTitle().toString());
            assertEquals(names[i], text(about, R.id.about_text_app_name));
            // The logo is checked by the resource id Robolectric records for the drawable, not by
            // its pixels.
            assertEquals(logos[i], shadowOf(((ImageView) about.findViewById(R.id.about_app_logo_pic))
                    .getDrawable()).getCreatedFromResId());
            assertEquals("Version 2.1.4", text(about, R.id.about_txt_version));
            String build = text(about, R.id.about_txt_build_info);
            // The actual build text is the failure message, so a mismatch shows what the screen
            // printed.
            assertTrue(build, build.matches("Build 104 from (16|17)\\.05\\.2019"));

            about.findViewById(R.id.about_btn_feedback).performClick();
            // getNextStartedActivity consumes the intent, so the privacy click below reads its own
            // intent and not this one.
            Intent mail = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:", mail.getDataString());
            assertArrayEquals(new String[] {"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Feedback on Assistant", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // The mail body carries version, build, model and API level; the model is the one
            // vendorDevice set.
            assertEquals("Version 2.1.4; Build 104; LM-TEST on Android=35      \t\n\n",
                    mail.getStringExtra(Intent.EXTRA_TEXT));

            about.findViewById(R.id.privacy_policy).performClick();
            Intent privacy = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, privacy.getAction());
            assertEquals("http://app.example/privacy/", privacy.getDataString());
        }
    }

    @Test
    public void aboutOnBrandWithoutLgToastsAndFinishes() {
        // otherDevice sets a brand and manufacturer that the vendor check rejects.
        Emulated.otherDevice();
        Activity about = Robolectric.buildActivity(com.velvevo.helpdesk.AboutActivity.class).setup().get();
        // The screen finishes during setup and leaves the toast of the failed check.
        assertTrue(about.isFinishing());
        assertEquals("NOT LG device! Assistant", ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
