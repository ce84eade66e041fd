/*
 * Catalogue screen listing the store's apps for the SIM operators in the device. onCreate cancels
 * the background update work and logs taps that came from notifications, then loads at once or
 * first asks for the agreement. DialogTask takes the list from the intent or fetches it per
 * carrier code, builds Infos and icons, and fillRegistry publishes them to AppRegistry under its
 * lock. onPostExecute then shows the list or a message. The static helpers (checkInstall,
 * isRestricted, getCarrierCodes, fillRegistry) are also used by PagerDetailsActivity. onDestroy
 * lifts the first-setup restriction and may schedule hourly work.
 */
package com.velvevo.essential.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.BaseActivity;
import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;
import com.lge.assistant.WorkScheduler;
import com.velvevo.essential.AppPreferences;
import com.velvevo.essential.apps.AppApiClient;
import com.velvevo.essential.apps.AppItem;
import com.velvevo.essential.work.AppUpdateWorker;
import com.velvevo.informer.net.NetworkHelper;
import com.velvevo.net.ApiException;
import com.velvevo.net.HttpUtil;
import com.velvevo.updater.downloader.Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The app catalogue: the list of the store's apps for the device's operators.
 */
public class StartupActivity extends BaseActivity {
    /**
     * One tag for both the cancel in onCreate and the enqueue in onDestroy.
     */
    static final String WORK_TAG = "appclub_update_work";
    private static final int REQUEST_AGREEMENT = 1;

    /**
     * Set when the user leaves this screen; lifts the first-setup restriction for the process.
     */
    private static boolean restrictionLifted;

    private ListView listView;
    private View progressView;
    private TextView messageView;
    private ProgressDialog progressDialog;
    /**
     * Never cleared, so the load runs at most once per activity instance.
     */
    private DialogTask loadTask;
    /**
     * Snapshot of the registry that backs the list adapter; a list position indexes it.
     */
    private final ArrayList<AppRegistry.AppEntry> shownEntries = new ArrayList<>();

    public static final class InstallCheck {
        public final boolean installed;
        public final boolean updateAvailable;

        InstallCheck(boolean installed, boolean updateAvailable) {
            this.installed = installed;
            this.updateAvailable = updateAvailable;
        }
    }

    public static final class CarrierCode {
        public final String mcc;
        public final String mnc;

        CarrierCode(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }
    }

    public static boolean isRestrictionLifted() {
        return restrictionLifted;
    }

    /**
     * Restrictions are in force while the device's first setup is unfinished.
     */
    public static boolean isRestricted(Context context) {
        // A missing setting counts as 1, provisioned; only an explicit 0 means setup is
        // unfinished.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1) == 0;
    }

    public static InstallCheck checkInstall(Context context, String packageName, int versionCode) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // An app counts as installed if the package exists, and as updatable if its installed
            // versionCode is lower. Example: installed 5 and catalogue 7 gives (true, true);
            // installed 7 gives (true, false); a missing package gives (false, false).
            return new InstallCheck(true, info.versionCode < versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return new InstallCheck(false, false);
        }
    }

    /**
     * One code per SIM operator ("25001" gives mcc 250, mnc 01), or -1/-1 without a SIM.
     */
    public static CarrierCode[] getCarrierCodes() {
        ArrayList<CarrierCode> codes = new ArrayList<>();
        // The two SIM properties are joined with a comma and split again. Values of three
        // characters or fewer, including empty ones, are dropped, and the same operator in both
        // slots yields two equal codes.
        String operators = SystemProperties.get("gsm.sim.operator.numeric", "") + ","
                + SystemProperties.get("gsm.sim.operator.numeric.2", "");
        for (String operator : operators.split(",")) {
            if (operator.length() > 3) {
                codes.add(new CarrierCode(operator.substring(0, 3), operator.substring(3)));
            }
        }
        if (codes.isEmpty()) {
            codes.add(new CarrierCode("-1", "-1"));
        }
        return codes.toArray(new CarrierCode[0]);
    }

    public static String getUserAgent(Context context) {
        return NetworkHelper.buildDeviceInfo(context);
    }

    /**
     * Puts a freshly fetched list into the registry, keeping the icons and running downloads.
     */
    public static void updateAppList(Context context, ArrayList<AppItem> list) {
        // Passing null icons makes fillRegistry keep each app's previous icon.
        fillRegistry(list, AppUpdateWorker.buildInfos(list), null);
    }

    static void fillRegistry(ArrayList<AppItem> apps, ArrayList<Info> infos, HashMap<String, Bitmap> icons) {
        final AppRegistry registry = AppRegistry.Holder.instance;
        synchronized (registry) {
            // A new map is built in list order and assigned in one step under the lock, so readers
            // that copy under that lock see either the old map or the new one whole.
            LinkedHashMap<String, AppRegistry.AppEntry> entries = new LinkedHashMap<>();
            for (AppItem app : apps) {
                String packageName = app.getPackageName();
                // The first item for a package wins, so an app listed for two carriers appears
                // once.
                if (entries.containsKey(packageName)) {
                    continue;
                }
                AppRegistry.AppEntry old = registry.getEntry(packageName);
                AppRegistry.AppEntry entry = new AppRegistry.AppEntry(app, (byte) 0);
                // The loop does not stop at a match, so the last Info for the package is used.
                for (Info info : infos) {
                    if (TextUtils.equals(info.getPackageName(), packageName)) {
                        entry.info = info;
                    }
                }
                // An old Info with a running download (percent 0 or more) replaces the new one,
                // because the download's callback keeps updating that object.
                if (old != null && old.info != null && old.info.getPercentDownload() >= 0) {
                    entry.info = old.info;
                }
                // With an icon map the entry takes its value, which may be null when the fetch
                // failed; without a map the old icon is kept.
                entry.icon = icons != null ? icons.get(packageName) : old != null ? old.icon : null;
                // Apps without an Info are left out of the registry.
                if (entry.info != null) {
                    entries.put(packageName, entry);
                }
            }
            registry.entries = entries;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appclub_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setActionBarTitle(R.string.appclub_app_name);

        listView = (ListView) findViewById(R.id.app_list);
        progressView = findViewById(R.id.progress_apps);
        messageView = (TextView) findViewById(R.id.txt_apps_message);
        listView.setAdapter(new AppListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(shownEntries.get(position).app.getPackageName());
            }
        });

        // the background check pauses while the catalogue is open
        WorkScheduler.cancelWork(WORK_TAG);
        AppUpdateWorker.cancelNotifications(this);
        // The flag is cleared so that onDestroy sees the work as not started and enqueues it
        // again.
        AppPreferences.getInstance(this).setWorkManagerStarted(false);

        // "update" and "newapps" carry package lists from notifications; an event is sent only
        // when a list is non-empty.
        reportNotification("update");
        reportNotification("newapps");

        // Loading waits for the agreement; otherwise onActivityResult decides whether to load or
        // close.
        if (AssistantPrefs.isAgreementAccepted(this)) {
            startLoading();
        } else {
            startActivityForResult(new Intent(this, AgreementActivity.class), REQUEST_AGREEMENT);
        }
    }

    private void reportNotification(String extra) {
        ArrayList<String> packages = getIntent().getStringArrayListExtra(extra);
        if (packages != null && !packages.isEmpty()) {
            LGAssistantApplication.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("AppClub")
                    .setAction(extra + " notification clicked")
                    .setLabel(packages.toString())
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AGREEMENT) {
            return;
        }
        // Only RESULT_OK stores the acceptance and loads; any other result, such as Back, closes
        // the catalogue.
        if (resultCode == RESULT_OK) {
            AssistantPrefs.setAgreementAccepted(this);
            startLoading();
        } else {
            finish();
        }
    }

    private void startLoading() {
        if (loadTask == null) {
            loadTask = new DialogTask();
            loadTask.execute();
        }
    }

    void openDetails(String packageName) {
        Intent intent = new Intent(this, PagerDetailsActivity.class);
        // PagerDetailsActivity reads "package" to pick the page to show first.
        intent.putExtra("package", packageName);
        startActivity(intent);
    }

    private void showList() {
        shownEntries.clear();
        // Copied under the registry's lock, matching fillRegistry's swap.
        synchronized (AppRegistry.Holder.instance) {
            shownEntries.addAll(AppRegistry.Holder.instance.entries.values());
        }
        progressView.setVisibility(View.GONE);
        if (shownEntries.isEmpty()) {
            showMessage(R.string.appclub_no_apps);
        } else {
            messageView.setVisibility(View.GONE);
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    private void showMessage(int resId) {
        progressView.setVisibility(View.GONE);
        messageView.setText(resId);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // installed / update marks may have changed while away
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appclub_menu, menu);
        // The checkbox shows the stored setting each time the menu is built.
        menu.findItem(R.id.menu_appclub_notifications)
                .setChecked(AppPreferences.getInstance(this).isNotificationsEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_appclub_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_appclub_agreement:
                Intent intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("view", true);
                startActivity(intent);
                return true;
            case R.id.menu_appclub_notifications:
                AppPreferences prefs = AppPreferences.getInstance(this);
                // Only the preference flips here; the background work follows it in onDestroy.
                boolean enabled = !prefs.isNotificationsEnabled();
                prefs.setNotificationsEnabled(enabled);
                item.setChecked(enabled);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Set on every destroy, however the screen is left, and kept for the rest of the process.
        restrictionLifted = true;
        // the hourly check is scheduled once, when notifications are on
        AppPreferences prefs = AppPreferences.getInstance(this);
        // onCreate cancelled the work and cleared the flag, so each close with notifications on
        // enqueues the hourly work again. With them off, nothing is scheduled until a later close.
        if (prefs.isNotificationsEnabled()
                && !prefs.prefs.getBoolean("APPCLUB_WRKMNGER_STARTED", false)) {
            WorkScheduler.enqueueHourlyWork(AppUpdateWorker.class, WORK_TAG);
            prefs.setWorkManagerStarted(true);
        }
        super.onDestroy();
    }

    /**
     * Loads the list (or takes it from an update notification), the download infos and the icons
     * behind a progress dialog. The result is 0, or the message to show.
     */
    final class DialogTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Built on the main thread before doInBackground starts.
            progressDialog = new ProgressDialog(StartupActivity.this);
            progressDialog.setMessage(getString(R.string.appclub_loading));
            // Cancelling only closes the dialog; the task runs on and onPostExecute still shows
            // the result.
            progressDialog.setOnCancelListener(new IgnoreProgressCancelListener(this));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            final Context context = getApplicationContext();
            // A notification can pass the list and its Infos in "items" and "items_info". Only
            // when both are present is the network request skipped.
            ArrayList<AppItem> apps = getIntent().getParcelableArrayListExtra("items");
            ArrayList<Info> infos = getIntent().getParcelableArrayListExtra("items_info");
            try {
                // Any exception while building or setting the user agent ends the load with the
                // no_permissions message.
                HttpUtil.setUserAgent(getUserAgent(context));
            } catch (Exception e) {
                return R.string.no_permissions;
            }
            if (apps == null || infos == null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Without an active network, the load stops before any request is made.
                if (cm.getActiveNetworkInfo() == null) {
                    return R.string.appclub_no_connection;
                }
                AppApiClient client = new AppApiClient();
                apps = new ArrayList<>();
                try {
                    // The lists for all carrier codes are joined; one ApiException aborts the
                    // whole load, even after earlier carriers succeeded.
                    for (CarrierCode code : getCarrierCodes()) {
                        apps.addAll(client.getAppList(code.mcc, code.mnc));
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    return R.string.appclub_store_error;
                }
                infos = AppUpdateWorker.buildInfos(apps);
            }
            HashMap<String, Bitmap> icons = new HashMap<>();
            for (AppItem app : apps) {
                try {
                    // An icon that fails to load is only logged; that app has no icon and its row
                    // shows the default one.
                    icons.put(app.getPackageName(), HttpUtil.fetchBitmap(HttpUtil.getClient(), app.getImageUrl()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The registry is filled on the background thread; readers copy it under the same
            // lock.
            fillRegistry(apps, infos, icons);
            // 0 means success; any other result is a string resource id for showMessage.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer message) {
            // The dialog is dismissed before the finishing check, so it is never left open, while
            // the views are left alone once the activity is going away.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (message != 0) {
                showMessage(message);
                return;
            }
            showList();
            String openDetail = getIntent().getStringExtra("open_detail");
            // The detail opens only for a package now in the registry, and the extra is removed so
            // a later read of the intent does not open it again.
            if (openDetail != null && AppRegistry.Holder.instance.getEntry(openDetail) != null) {
                getIntent().removeExtra("open_detail");
                openDetails(openDetail);
            }
        }

        /**
         * Does nothing when the progress dialog is cancelled: the load goes on.
         */
        static final class IgnoreProgressCancelListener implements DialogInterface.OnCancelListener {
            final DialogTask task;

            IgnoreProgressCancelListener(DialogTask task) {
                this.task = task;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        }
    }

    /**
     * Does nothing on cancel: the caller's dialog just closes.
     */
    static final class IgnoreCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    final class AppListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return shownEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call.
            if (view == null) {
                view = LayoutInflater.from(StartupActivity.this)
                        .inflate(R.layout.appclub_list_item, parent, false);
            }
            AppRegistry.AppEntry entry = shownEntries.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.img_app_icon);
            if (entry.icon != null) {
                icon.setImageBitmap(entry.icon);
            } else {
                icon.setImageResource(R.drawable.icon);
            }
            ((TextView) view.findViewById(R.id.txt_app_name)).setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(entry.app.getAppName(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(entry.app.getAppName())).toString());
            ((TextView) view.findViewById(R.id.txt_app_descr)).setText(entry.app.getShortDescription());
            ((TextView) view.findViewById(R.id.txt_app_size)).setText(entry.app.getSizeText());
            view.findViewById(R.id.img_app_recommended)
                    .setVisibility(entry.app.isRecommended() ? View.VISIBLE : View.GONE);
            ImageView installed = (ImageView) view.findViewById(R.id.img_app_installed);
            // The package manager is queried on every bind, so the notify in onResume picks up
            // installs and updates made elsewhere.
            InstallCheck check = checkInstall(StartupActivity.this, entry.app.getPackageName(),
                    entry.app.getVersionCode());
            // INVISIBLE keeps the mark's space, so rows line up whether or not the app is
            // installed.
            installed.setVisibility(check.installed ? View.VISIBLE : View.INVISIBLE);
            installed.setImageResource(check.updateAvailable
                    ? R.drawable.appclub_to_install : R.drawable.appclub_installed);
            return view;
        }
    }
}
