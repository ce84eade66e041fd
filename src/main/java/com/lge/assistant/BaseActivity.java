/*
 * Base screen for the app's activities: it forces portrait, finishes when the application's device
 * check fails, sets an action-bar title with an up arrow, and fills the about screen's version and
 * build texts. Subclasses call super.onCreate first, then setSupportActionBar, and only then
 * setActionBarTitle. Both populateVersionInfo and setActionBarTitle do nothing for views or bars
 * the screen lacks, so any layout can use them.
 */
package com.lge.assistant;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    private static final String TAG = "d";

    /**
     * Does nothing when the activity has no action bar.
     */
    protected void setActionBarTitle(int resId) {
        // getSupportActionBar returns null until a toolbar has been set with setSupportActionBar,
        // so the call order in subclasses matters.
        final android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(resId);
        }
    }

    /**
     * Заполняет информацию о текущей версии,
     * а также информацию о сборке
     */
    protected final void populateVersionInfo() {
        String versionName;
        // findViewById returns null when the layout lacks the view, so a layout may hold the
        // version text, the build text, both or neither.
        final TextView appVersion = findViewById(R.id.about_txt_version);
        if (appVersion != null) {
            // The version text is fixed here rather than read from the package, so it can differ
            // from the versionName used in feedback mail.
            versionName = "2.1.4";
            // The resource string must carry one format argument for the version text.
            appVersion.setText(String.format(
                    getString(R.string.about_app_version),
                    versionName
            ));
        }

        final TextView textView = findViewById(R.id.about_txt_build_info);
        if (textView != null) {
            // The build code is also fixed here. The build date is shown as zero-padded
            // day.month.year.
            final int buildCode = 104;
            final SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

            // The resource string takes two arguments in this order: the build code as a number,
            // then the formatted date.
            textView.setText(String.format(
                    getString(R.string.about_build),
                    buildCode,
                    simpleDateFormat.format(BuildInfo.BUILD_DATE)
            ));
        }
    }

    /**
     * The action bar's up arrow closes the screen, as Back does; a result it has set is kept.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null ignores any saved state, so nothing is restored after recreation.
        super.onCreate(null);
        // The screen is locked to portrait, so rotation never recreates it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Uses the substring brand check, which has no emulator exception. On a mismatch a toast
        // is shown and the activity finishes.
        if (!((LGAssistantApplication) BaseActivity.this
                .getApplication())
                .checkLgDevice()) {
            // finish() does not return from onCreate, so a subclass's onCreate keeps running after
            // super.onCreate and still builds its views; the activity closes afterwards.
            finish();
        }
    }
}
