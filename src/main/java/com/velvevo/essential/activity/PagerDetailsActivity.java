/*
 * Shows every app in the registry as a page of a ViewPager, with one button that installs, updates
 * or opens the current page's app. onCreate takes a snapshot of the registry entries and selects
 * the page named by the "package" extra. It also registers two callbacks with LoadHelper, which
 * hand the loader and the finished screenshots to the pages already created. A tap runs install,
 * which marks the Info as downloading and starts DownloadStarter on a new thread. That thread
 * binds the downloading service and passes it a DownloadCallback, whose binder-thread events
 * update the Info and post Refresher to the main thread. A percent below 0 means no download, and
 * the button is enabled only then.
 */
package com.velvevo.essential.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lge.assistant.BaseActivity;
import com.lge.assistant.R;
import com.velvevo.essential.AppPreferences;
import com.velvevo.net.HttpUtil;
import com.velvevo.service.connect.ServiceConnector;
import com.velvevo.updater.dialog.UpdateDialogs;
import com.velvevo.updater.downloader.AppDownloadingService;
import com.velvevo.updater.downloader.IAppDownloader;
import com.velvevo.updater.downloader.ICallbackControl;
import com.velvevo.updater.downloader.Info;
import com.velvevo.updater.service.LoadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The catalogue's details: one page per app, screenshots through {@link LoadHelper}, and the
 * install / update / open button.
 */
public class PagerDetailsActivity extends BaseActivity {
    /**
     * Shared with the pages through setLoadHelper once the loading service is bound.
     */
    public LoadHelper loadHelper;

    /**
     * Snapshot of the registry taken once in onCreate; its order gives the page positions for the
     * adapter, currentEntry and pages.
     */
    private final ArrayList<AppRegistry.AppEntry> entries = new ArrayList<>();
    /**
     * Always as long as entries; a slot stays null until the adapter creates the fragment for that
     * position.
     */
    private final ArrayList<AppDetailsFragment> pages = new ArrayList<>();
    /** Packages whose download ended since the last refresh. */
    private final HashSet<String> finished = new HashSet<>();
    private final BindingFinisher bindingFinisher = new BindingFinisher();
    private final ScreenPerformer screenPerformer = new ScreenPerformer();
    private ViewPager pager;
    private Button installButton;
    private ServiceConnector<IAppDownloader> downloaderConnector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appclub_pager_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setActionBarTitle(R.string.appclub_app_name);

        final String packageName = getIntent().getStringExtra("package");
        int current = 0;
        // Copied under the registry's lock because fillRegistry swaps the entries map under the
        // same lock.
        synchronized (AppRegistry.Holder.instance) {
            entries.addAll(AppRegistry.Holder.instance.entries.values());
        }
        // Each entry gets a null slot so that pages.set in getItem has a position to fill. When no
        // package matches, for example with no "package" extra, current stays 0 and the first page
        // is shown.
        for (int i = 0; i < entries.size(); i++) {
            pages.add(null);
            if (TextUtils.equals(entries.get(i).app.getPackageName(), packageName)) {
                current = i;
            }
        }
        // Returns before any view is looked up, so pager, installButton and loadHelper stay null;
        // onResume, refresh and onDestroy check for that.
        if (entries.isEmpty()) {
            finish();
            return;
        }

        installButton = (Button) findViewById(R.id.btn_install_details);
        installButton.setOnClickListener(new InstallClick());
        pager = (ViewPager) findViewById(R.id.pager_details);
        pager.setAdapter(new DetailsAdapter(getSupportFragmentManager()));
        // The page is selected before the listener is attached, so this first selection does not
        // call refresh; the updateButton at the end sets the button instead.
        pager.setCurrentItem(current);
        pager.setOnPageChangeListener(new PageListener());

        loadHelper = LoadHelper.getInstance(this);
        // The same two instances must be passed to removeActionInterfaces in onDestroy, which is
        // why they are kept in fields.
        loadHelper.setActionInterfaces(bindingFinisher, screenPerformer);
        updateButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pager != null) {
            updateButton();
        }
    }

    @Override
    public void onDestroy() {
        if (loadHelper != null) {
            loadHelper.removeActionInterfaces(bindingFinisher, screenPerformer);
        }
        if (downloaderConnector != null) {
            downloaderConnector.unbind();
        }
        super.onDestroy();
    }

    private AppRegistry.AppEntry currentEntry() {
        // The pager position indexes entries just as the adapter does.
        return entries.get(pager.getCurrentItem());
    }

    /**
     * Updates the current page from its app's Info.
     */
    void refresh() {
        if (pager == null) {
            return;
        }
        AppRegistry.AppEntry entry = currentEntry();
        AppDetailsFragment page = pages.get(pager.getCurrentItem());
        // The current page may not have been created yet, or its view may be gone. In that case
        // only the button is updated, and a finished package stays in the set until its page is
        // refreshed with a view.
        if (page != null && page.getView() != null) {
            if (finished.remove(entry.app.getPackageName())) {
                // -1 marks the download as over, which re-enables the button in updateButton.
                entry.info.setPercentDownload(-1);
                page.listener.onProgressHidden();
                page.listener.onLoadFinished();
            } else {
                page.listener.onProgressChanged();
            }
        }
        updateButton();
    }

    private void updateButton() {
        AppRegistry.AppEntry entry = currentEntry();
        StartupActivity.InstallCheck check = StartupActivity.checkInstall(this,
                entry.app.getPackageName(), entry.app.getVersionCode());
        // Not installed gives Install, an installed older version gives Update, and anything else
        // gives Open.
        installButton.setText(!check.installed ? R.string.appclub_install
                : check.updateAvailable ? R.string.appclub_update : R.string.appclub_open);
        // install sets the percent to 0 before the download starts, so the button is disabled at
        // once and a second tap cannot start another download.
        installButton.setEnabled(entry.info.getPercentDownload() < 0);
    }

    private void install(AppRegistry.AppEntry entry) {
        StartupActivity.InstallCheck check = StartupActivity.checkInstall(this,
                entry.app.getPackageName(), entry.app.getVersionCode());
        // An installed, up-to-date app is launched instead. A package without a launch intent
        // makes the tap do nothing.
        if (check.installed && !check.updateAvailable) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(entry.app.getPackageName());
            if (launch != null) {
                startActivity(launch);
            }
            return;
        }
        // When installs from unknown sources are off, the security settings open and nothing is
        // downloaded; the user must tap again on return.
        if (!AppPreferences.isNonMarketAppsAllowed(getContentResolver())) {
            AppPreferences.openSecuritySettings(this);
            return;
        }
        // When checkMemory returns false the download is not started; its dialog closes on cancel
        // without further action.
        if (!UpdateDialogs.checkMemory(this, new StartupActivity.IgnoreCancelListener(), entry.info)) {
            return;
        }
        // The percent is set to 0 and the page refreshed on the main thread before the worker
        // thread starts, so the UI shows a download at once.
        entry.info.setPercentDownload(0);
        refresh();
        new Thread(new DownloadStarter(entry.info)).start();
    }

    /**
     * Binds the downloading service (bind() waits for the connection, so this runs off the main
     * thread) and hands it the download.
     */
    final class DownloadStarter implements Runnable {
        private final Info info;

        DownloadStarter(Info info) {
            this.info = info;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // Locking on the activity lets concurrent starters create only one connector. That
            // connector is reused by later downloads and unbound in onDestroy.
            synchronized (PagerDetailsActivity.this) {
                if (downloaderConnector == null) {
                    Intent intent = new Intent(getApplicationContext(), AppDownloadingService.class);
                    // "is_wizard" is true while the device's first setup is unfinished and no
                    // StartupActivity has been destroyed in this process.
                    intent.putExtra("is_wizard", StartupActivity.isRestricted(getApplicationContext())
                            && !StartupActivity.isRestrictionLifted());
                    intent.putExtra(AppDownloadingService.EXTRA_AGENT, HttpUtil.getUserAgent());
                    downloaderConnector = new ServiceConnector(getApplicationContext(), intent,
                            IAppDownloader.Stub.class);
                }
            }
            // When binding fails or yields no service, the thread ends without starting a
            // download.
            if (!downloaderConnector.bind() || downloaderConnector.service == null) {
                return;
            }
            try {
                IAppDownloader downloader = downloaderConnector.service;
                downloader.setNotificationsParams(
                        new Intent(getApplicationContext(), StartupActivity.class), R.drawable.icon);
                // The callback holds the same Info object as the registry entry, so its updates
                // appear in the entry the page and button read.
                downloader.download(info, new DownloadCallback(info));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Download events arrive on binder threads: each updates the Info and posts a refresh.
     */
    final class DownloadCallback extends ICallbackControl.Stub {
        private final Info info;

        DownloadCallback(Info info) {
            this.info = info;
        }

        @Override
        public void onStart() {
            info.setPercentDownload(0);
            runOnUiThread(new Refresher(PagerDetailsActivity.this));
        }

        @Override
        public void onProgress(int bytes) {
            // The product is computed in long, and Math.max keeps the divisor at least 1 when the
            // size is 0. Example: 30,000,000 bytes of 60,000,000 gives 50, while 30,000,000 * 100
            // in int arithmetic would overflow.
            info.setPercentDownload((int) (bytes * 100L / Math.max(1, info.getSize())));
            runOnUiThread(new Refresher(PagerDetailsActivity.this));
        }

        @Override
        public void onFinish(boolean ok, int error) {
            // ok and error are not read: every end is recorded the same way, and refresh then
            // resets the percent to -1 and tells the page the load finished.
            synchronized (finished) {
                finished.add(info.getPackageName());
            }
            runOnUiThread(new Refresher(PagerDetailsActivity.this));
        }
    }

    /**
     * Posted to the main thread by the download events: refreshes the current page.
     */
    static final class Refresher implements Runnable {
        final PagerDetailsActivity activity;

        Refresher(PagerDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.refresh();
        }
    }

    final class InstallClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            install(currentEntry());
        }
    }

    final class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Switching pages refreshes the newly shown entry and sets the button for its app.
            refresh();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Once the loading service is bound, every page starts its screenshots.
     */
    final class BindingFinisher implements LoadHelper.PerformActionFinish {
        @Override
        public void onActionPerformed(Object... args) {
            // Only pages already created and having screenshots get the loader; null slots are
            // pages the adapter has not made yet.
            for (AppDetailsFragment page : pages) {
                if (page != null && page.screenshots != null) {
                    page.setLoadHelper(loadHelper);
                }
            }
        }
    }

    /**
     * A screenshot download ended (path, loaded): the pages take the file.
     */
    final class ScreenPerformer implements LoadHelper.PerformActionFinish {
        @Override
        public void onActionPerformed(Object... args) {
            // Expects (path, Boolean). The path is sent to every created page that has
            // screenshots; the Boolean's value is not read.
            if (args.length == 2 && args[1] instanceof Boolean) {
                for (AppDetailsFragment page : pages) {
                    if (page != null && page.screenshots != null) {
                        page.listener.onScreenLoaded((String) args[0]);
                    }
                }
            }
        }
    }

    final class DetailsAdapter extends FragmentPagerAdapter {
        DetailsAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position; the
            // new page is also stored in pages for refresh and the LoadHelper callbacks.
            AppRegistry.AppEntry entry = entries.get(position);
            String packageName = entry.app.getPackageName();
            // The URL array is cloned, so the fragment gets its own array rather than the
            // AppItem's.
            String[] urls = entry.app.getScreenshots() != null ? entry.app.getScreenshots().clone() : null;
            File dir = new File(getCacheDir(), "appclub");
            dir.mkdirs();
            ArrayList<String> files = new ArrayList<>();
            for (int i = 0; urls != null && i < urls.length; i++) {
                // Each screenshot gets a cache path from the package name and its index; for
                // package a.b with two URLs these are a.b_0.png and a.b_1.png under cache/appclub.
                // No URLs gives an empty list.
                files.add(new File(dir, packageName + "_" + i + ".png").getAbsolutePath());
            }
            AppDetailsFragment page = AppDetailsFragment.newInstance(packageName, urls, files);
            pages.set(position, page);
            return page;
        }

        @Override
        public int getCount() {
            return entries.size();
        }
    }
}
