/*
 * Shows the main screen with three entries. Each entry has a row view and an arrow view, and all
 * six go to one click listener that starts the matching activity and sends an analytics event in
 * the "Main Screen" category. During creation the activity locks portrait orientation, caps the
 * font scale at 1.0 and applies a custom typeface. It then requests, at runtime, any permissions
 * from a fixed list that are not yet granted, and shows a non-cancelable dialog that finishes the
 * activity when the device check fails. onDestroy writes back the configuration saved before the
 * cap.
 */
package com.lge.assistant;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.velvevo.essential.activity.StartupActivity;
import com.velvevo.helpdesk.HelpDeskActivity;
import com.velvevo.helpdesk.HelpDeskEmailActivity;
import com.velvevo.informer.activity.InformerMainActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * One listener serves all six views. The tracker comes from the application, which creates it
     * lazily on first use.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final Tracker tracker = LGAssistantApplication.getTracker();
            // A new builder is made on each click with only the category set. Each case below adds
            // its own action before sending.
            final com.google.android.gms.analytics.HitBuilders.EventBuilder analytics =
                    new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory("Main Screen");
            // An id that is not listed falls through the switch, so nothing is started and no
            // event is sent.
            switch (view.getId()) {
                case R.id.appclub_arrow:
                case R.id.appclub:
                    Intent appClubIntent =
                            new Intent(MainActivity.this, StartupActivity.class);
                    appClubIntent.setAction(Intent.ACTION_MAIN);
                    MainActivity.this.startActivity(appClubIntent);
                    tracker.send(analytics
                            .setAction("AppClub")
                            .build());
                    break;
                case R.id.informer_arrow:
                case R.id.informer:
                    final Intent informerIntent =
                            new Intent(getApplicationContext(), InformerMainActivity.class);
                    informerIntent.setAction(Intent.ACTION_MAIN);
                    MainActivity.this.startActivity(informerIntent);
                    tracker.send(analytics
                            .setAction("Informer")
                            .build());
                    break;
                case R.id.helpdesk_arrow:
                case R.id.helpdesk:
                    final Intent helpDeskIntent;
                    // If isServiceAllowed returns false, for example when restrictions apply and
                    // airplane mode is on, or when no dialer or telephony is found, the
                    // email-based help desk opens instead.
                    if (LGAssistantApplication.isServiceAllowed(MainActivity.this)) {
                        helpDeskIntent = new Intent(MainActivity.this, HelpDeskActivity.class);
                    } else {
                        helpDeskIntent = new Intent(MainActivity.this, HelpDeskEmailActivity.class);
                    }
                    helpDeskIntent.setAction(Intent.ACTION_MAIN);
                    MainActivity.this.startActivity(helpDeskIntent);
                    tracker.send(analytics
                            .setAction("Helpdesk")
                            .build());
                    break;
            }
        }
    };
    /**
     * Holds a copy of the resources configuration taken before the font-scale cap, so that
     * onDestroy can restore it.
     */
    private Configuration savedConfig;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The copy is taken first so that later edits to overrideConfig leave the saved values
        // untouched.
        savedConfig = new Configuration(getResources().getConfiguration());
        if (savedConfig != null) {
            final Configuration overrideConfig = new Configuration(savedConfig);
            // Only scales above 1.0 are lowered. For example, a system scale of 1.3 becomes 1.0,
            // while 0.85 is left as it is and no update is made.
            if (overrideConfig.fontScale > 1.0f) {
                overrideConfig.fontScale = 1.0f;
                // This must run before setContentView so that the inflated layout measures text
                // with the capped scale.
                getResources().updateConfiguration(overrideConfig, getResources().getDisplayMetrics());
            }
        }
        setContentView(R.layout.activity_main);

        final Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/LGSmHaR.ttf");

        final TextView titleText = findViewById(R.id.main_toolbar_title);
        titleText.setTypeface(customFont);

        // The arrow and the row share the same listener and ids are paired in the switch, so
        // tapping either one behaves the same.
        findViewById(R.id.appclub_arrow).setOnClickListener(clickListener);
        findViewById(R.id.informer_arrow).setOnClickListener(clickListener);
        findViewById(R.id.helpdesk_arrow).setOnClickListener(clickListener);
        findViewById(R.id.appclub).setOnClickListener(clickListener);
        findViewById(R.id.informer).setOnClickListener(clickListener);
        findViewById(R.id.helpdesk).setOnClickListener(clickListener);

        final TextView appClubDescr = findViewById(R.id.txt_appclub_descr);
        final TextView informerDescr = findViewById(R.id.txt_informer_descr);
        final TextView helpDeskDescr = findViewById(R.id.txt_helpdesk_descr);

        appClubDescr.setTypeface(customFont);
        informerDescr.setTypeface(customFont);
        helpDeskDescr.setTypeface(customFont);

        // Only permissions not yet granted are collected, so on later launches the list may be
        // empty.
        final List<String> requiredPermissions = new ArrayList<>();

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.INTERNET);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // This permission is checked and requested by its literal string name, in the same way as
        // the others.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION")
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.CALL_PHONE);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.GET_ACCOUNTS);
        }

        // When the list is empty no request is made. Otherwise the request uses code 0 and runs
        // asynchronously, so setup continues without waiting for the user's answer.
        if (!requiredPermissions.isEmpty()) {
            String[] discrepancies = new String[requiredPermissions.size()];
            // The array is sized to the list, so toArray fills it and returns the same array.
            discrepancies = requiredPermissions.toArray(discrepancies);
            android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
                    discrepancies, 0
            );
        }

        // The device check runs after the permission request, so its dialog can appear alongside
        // the permission prompt.
        if (!LGAssistantApplication.isLgDevice()) {
            new android.support.v7.app.AlertDialog
                    .Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("Not LGE product & not emulator")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Because the dialog is not cancelable, this button is the only way to
                            // dismiss it, and pressing it closes this activity.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }

    @Override
    public void onDestroy() {
        // Puts back the configuration saved in onCreate so the capped font scale does not stay on
        // the shared Resources after this activity is gone.
        getResources().updateConfiguration(savedConfig, getResources().getDisplayMetrics());
        super.onDestroy();
    }
}
