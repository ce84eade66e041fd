/*
 * Shows downloaded news in two parts: a list in a side drawer and a pager of web pages. The flow
 * runs onResume, then checkNetworkAndLoad, then loadNews, then handleIntent. An ACTION_MAIN intent
 * starts NewsLoadTask in the background, and its result intent comes back through handleIntent or
 * showNews. The activity's own Intent is the shared state: the "news" parcel array and the "error"
 * extra travel in it, and onSaveInstanceState and onCreate carry it across restarts. Mobile-data
 * consent is kept in a private preferences file and asked for through a dialog. The hourly update
 * work is cancelled in onCreate and enqueued again in onDestroy.
 */
package com.velvevo.informer.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.BaseActivity;
import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;
import com.lge.assistant.WorkScheduler;
import com.velvevo.informer.NewsItem;
import com.velvevo.informer.NewsPreferences;
import com.velvevo.informer.view.WebViewSwipeRefreshLayout;
import com.velvevo.informer.work.NewsUpdateWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the NewsDataSource that both fragments read from. It is also the scroll callback that
 * WebViewSwipeRefreshLayout asks before it starts a pull-to-refresh.
 */
public class InformerMainActivity extends BaseActivity implements
        NewsDataSource, WebViewSwipeRefreshLayout.CanChildScrollUpCallback {

    /**
     * A preferences file name derived from the package, e.g.
     * "com.velvevo.informer.activity.INFORMER".
     */
    private static final String prefsName =
            InformerMainActivity.class.getPackage().getName() + ".INFORMER";
    /**
     * Cached copy of the stored consent, refreshed in checkNetworkAndLoad. It is also set to true
     * on Wi-Fi or Ethernet and before the payment dialog is shown. onResume reads it together with
     * reloading.
     */
    private boolean mobileAllowed;

    /**
     * Retries checkNetworkAndLoad on connectivity broadcasts. It is registered in onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            new StringBuilder("onReceive ").append(context)
                    .append(" ").append(intent);

            // Skipped while a reload is pending or a NewsLoadTask is running, so a network change
            // does not start a second load.
            if (intent != null && context != null
                    && !reloading && loadTask == null) {
                checkNetworkAndLoad();
            }
        }
    };

    DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * True once the screen has turned off since the last onResume. When set, loadNews does not
     * force a fresh download.
     */
    private boolean screenOffSeen = false;
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            new StringBuilder("onReceive ").append(intent);
            if (intent != null
                    && TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                screenOffSeen = true;
            }
        }
    };

    /**
     * Mirrors the payment dialog's checkbox. The dialog's cancel, negative and dismiss handlers
     * store a refusal only when it is true.
     */
    private boolean rememberChoice = false;
    private NewsPreferences settings;
    NewsListFragment menuFragment;

    NewsPagerFragment contentFragment;

    /**
     * Parallel to readFlags: readFlags[i] tells whether newsItems[i] is in the stored read list.
     * Both stay null until the first successful showNews.
     */
    private NewsItem[] newsItems;
    boolean[] readFlags;
    boolean resumed;
    /**
     * Set by every loadNews call and cleared only when a load finishes while the activity is
     * paused. onResume then replays the saved intent instead of checking the network again.
     */
    private boolean reloading = false;
    private android.support.v7.app.AlertDialog paymentDialog;
    /**
     * Non-null while a NewsLoadTask is running. startLoadTask uses it to allow only one task at a
     * time, and onPostExecute ignores a result once it has been cleared.
     */
    private NewsLoadTask loadTask;

    /**
     * Static and synchronized on the class, so any context can write the consent to the same file
     * that isMobileAllowed reads.
     */
    public static synchronized void setMobileAllowed(final Context context,
                                                     final boolean allow) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putBoolean("MOBILE_ALLOWED", allow).apply();
    }

    /**
     * Reads false until something has stored a value, so a fresh install has no mobile-data
     * consent.
     */
    private static synchronized boolean isMobileAllowed(final Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean("MOBILE_ALLOWED", false);
    }

    /**
     * Если вернет true то дальнейшая обработка прекращается
     */
    private boolean handleError(final Intent intent) {
        // A null intent is treated like a failed fetch. The drawer is locked shut and the
        // no-connection message replaces the content.
        if (intent == null) {
            disableDrawer();
            contentFragment.showError(R.string.informer_no_connection);
            return true;
        }
        // The "error" extra holds a string resource id. getIntExtra falls back to the
        // no-connection text when the extra is not an int.
        if (intent.hasExtra("error")) {
            disableDrawer();
            contentFragment.showError(intent.getIntExtra("error",
                    R.string.informer_no_connection));
            return true;
        }
        return false;
    }

    private void handleIntent(final Intent intent) {
        if (!handleError(intent)) {
            // ACTION_MAIN means "fetch again". Any other action, including the null that onCreate
            // sets on restore, shows the news already carried in the intent.
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                // запускаем загрузчик (ACTION_MAIN)
                startLoadTask();
            } else {
                showNews(intent);
                enableDrawer();
            }
        }
    }

    /**
     * Makes the intent the activity's intent so onSaveInstanceState saves it. It then copies the
     * "news" parcels into newsItems and marks the items whose id is in the stored read list. A
     * missing or empty array finishes the activity and leaves the fields unchanged.
     */
    private void showNews(final Intent intent) {
        setIntent(intent);
        final Parcelable[] parcels =
                intent.getParcelableArrayExtra("news");
        new StringBuilder("init length = ").append(parcels == null ? 0
                : parcels.length);
        if (parcels == null || parcels.length == 0) {
            finish();
        } else {
            newsItems = new NewsItem[parcels.length];
            readFlags = new boolean[newsItems.length];
            for (int i = 0; i < parcels.length; i++) {
                newsItems[i] = (NewsItem) parcels[i];
            }
            // indexOf takes an Object, so the int cast is boxed to Integer and matched by equals.
            // For example, id 42 in the list [7, 42] gives index 1 and flags the item as read.
            ArrayList<Integer> readIds =
                    NewsPreferences.getInstance(this).getReadList();
            for (int i = 0; i < newsItems.length; i++) {
                if (readIds.indexOf((int) newsItems[i].newsId) >= 0) {
                    readFlags[i] = true;
                    new StringBuilder("read news is ").append(newsItems[i].title).append(" ").append(newsItems[i].newsId);
                }
            }
            // updateInnerFragments
            menuFragment.refreshAdapter();
            // The content fragment is only null before onCreate assigns it. The menu fragment is
            // refreshed first so the list and the pager show the same data.
            if (contentFragment != null) {
                contentFragment.onContentLoaded(newsItems, readFlags);
            }
        }
    }

    /**
     * Locks the drawer closed, hides the home-as-up icon and stops the refresh spinner. It is used
     * whenever an error or loading screen replaces the news.
     */
    private void disableDrawer() {
        swipeRefresh.setRefreshing(false);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Reverses disableDrawer once there is news to browse.
     */
    private void enableDrawer() {
        swipeRefresh.setRefreshing(false);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * With no active network, the no-connection error is shown. With stored consent, news loads
     * straight away. On Wi-Fi or Ethernet, news loads without asking. On any network type other
     * than Wi-Fi or WiMAX, the payment dialog is shown. On WiMAX, news loads unless newsItems is
     * an empty array.
     */
    private synchronized void checkNetworkAndLoad() {
        final ConnectivityManager connMngr =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo routeNetwork = connMngr.getActiveNetworkInfo();
        // if least one network is presented
        if (routeNetwork != null) {
            // если разрешена платная зона то загрузку новостей инициируем
            mobileAllowed = isMobileAllowed(this);
            // Consent was stored earlier, either through the checkbox or setMobileAllowed, so news
            // loads whatever the network type.
            if (mobileAllowed) {
                loadNews();
            } else {
                if (mobileAllowed && (newsItems == null
                        || newsItems.length == 0)) {
                    loadNews();
                    return;
                }
                // mobileAllowed is false at this point. Wi-Fi and Ethernet count as free, so the
                // flag is set and news loads without asking.
                if (!mobileAllowed
                        && (routeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                        || routeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                    mobileAllowed = true;
                    loadNews();
                    return;
                }
                if (mobileAllowed && (newsItems == null
                        || newsItems.length == 0)) {
                    loadNews();
                    return;
                }
                // Reached for mobile and other metered types. A WiMAX connection skips the dialog
                // and goes to the else branch.
                if (routeNetwork.getType() != ConnectivityManager.TYPE_WIFI
                        && routeNetwork.getType() != ConnectivityManager.TYPE_WIMAX) {
                    mobileAllowed = true;
                    // Closes any dialog left from an earlier call before building a new one, so at
                    // most one payment dialog is tracked. An exception from dismiss is printed and
                    // the old reference is kept.
                    if (paymentDialog != null) {
                        try {
                            paymentDialog.dismiss();
                            paymentDialog = null;
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The custom layout must contain a CheckBox with id checkbox_showing.
                    // findViewById for it only works after show() has inflated the view.
                    paymentDialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.informer_notice_title)
                            .setMessage(R.string.informer_warning_payment)
                            .setView(R.layout.informer_dialog_payment)
                            .setNegativeButton(R.string.informer_btn_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Declining leaves the activity. The refusal is stored
                                            // only if the remember box is ticked.
                                            if (rememberChoice) {
                                                setMobileAllowed(InformerMainActivity
                                                        .this, false);
                                            }
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.ok_btn,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            // Accepting applies only to this session unless the
                                            // box was ticked. It loads news before closing the
                                            // dialog.
                                            mobileAllowed = true;
                                            loadNews();
                                            dialog.dismiss();
                                        }
                                    })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    // A dismiss that comes with finishing, as after the negative
                                    // button, stores the refusal. Every dismiss clears
                                    // paymentDialog so the next call builds a fresh dialog.
                                    if (rememberChoice && isFinishing()) {
                                        setMobileAllowed(InformerMainActivity
                                                .this, false);
                                    }
                                    paymentDialog = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    // Back or a touch outside counts as declining: the refusal is
                                    // stored if remembered, and the activity finishes.
                                    if (rememberChoice) {
                                        setMobileAllowed(InformerMainActivity
                                                .this, false);
                                    }
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create();
                    paymentDialog.show();
                    final CheckBox rememberBox =
                            (CheckBox) paymentDialog.findViewById(R.id.checkbox_showing);
                    // Ticking the box stores permission to use mobile data, unticking takes it
                    // back. Cancel, back or dismiss while finishing then store a refusal instead,
                    // but only when the box is ticked.
                    rememberBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                                     final boolean isChecked) {
                            rememberChoice = isChecked;
                            setMobileAllowed(InformerMainActivity.this, isChecked);
                        }
                    });
                } else {
                    // newsItems is null or non-empty on the first load or after a successful one.
                    // Only an empty array skips the load here.
                    if (newsItems == null || (newsItems != null && newsItems.length > 0)) {
                        loadNews();
                    }
                }
            }

        } else {
            // getActiveNetworkInfo returned null, so no load is tried.
            disableDrawer();
            contentFragment.showError(R.string.informer_no_connection);
        }
    }

    /**
     * Synchronized with checkNetworkAndLoad on the activity. The null check keeps repeated calls
     * from starting a second task while one is running.
     */
    private synchronized void startLoadTask() {
        if (loadTask == null) {
            loadTask = new NewsLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Gives callers outside this class direct control of the pull-to-refresh spinner.
     */
    public void setRefreshing(final boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * The SwipeRefreshLayout starts a refresh only when this returns false. That happens when the
     * current pager page's WebView is scrolled to its top, for example scrollY 0. At scrollY 120,
     * with no content fragment, with no pages or with a null page, it returns true and the gesture
     * scrolls the page instead.
     */
    @Override
    public boolean canChildScrollUp() {
        if (contentFragment != null) {
            final NewsPagerFragment fragment = contentFragment;
            final NewsPagerFragment.NewsPageFragment page;
            final boolean scrolled;
            // the current page is at its top, so swipe to refresh is allowed
            if (fragment.pagerAdapter != null && !fragment.pagerAdapter.pages.isEmpty()
                    && (page = fragment.pagerAdapter.pages.get(fragment.pager.getCurrentItem())) != null
                    && page.webView.getScrollY() <= 0) {
                scrolled = false;
            } else {
                scrolled = true;
            }
            if (!scrolled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Raw AsyncTask: the fetch runs off the main thread, and onPreExecute and onPostExecute run on
     * it. The result is the news intent from NewsUpdateWorker, or null when the fetch threw.
     */
    final class NewsLoadTask extends AsyncTask {

        /**
         * Any exception during the fetch becomes a null result. onPostExecute reports that as
         * missing permissions.
         */
        private Intent fetchNews() {
            try {
                return NewsUpdateWorker.getNewsIntent(
                        InformerMainActivity.this, true);
            } catch (final Exception e) {
                new StringBuilder("no permissions! ").append(e);
                return null;
            }
        }

        @Override
        protected Object doInBackground(final Object... params) {
            return fetchNews();
        }

        @Override
        protected void onPostExecute(final Object resultIntent) {
            // A null result shows the no-permissions toast and closes the activity.
            if (resultIntent == null) {
                Toast.makeText(getBaseContext(),
                        R.string.no_permissions, Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                // While paused, nothing is drawn. The result only becomes the activity intent, and
                // reloading is cleared so onResume runs checkNetworkAndLoad again.
                if (!resumed) {
                    // вернуть значения на "старт" активити и оттуда уже отрисовывать
                    setIntent((Intent) resultIntent);
                    reloading = false;
                    loadTask = null;
                } else {
                    enableDrawer();
                    new StringBuilder("LoadIntentTask onPostExecute ")
                            .append(resultIntent);
                    // The result is acted on only if this task is still the current one. The field
                    // is cleared before showNews, so a load started from there is not blocked.
                    if (loadTask != null) {
                        loadTask = null;
                        if (!handleError((Intent) resultIntent)) {
                            showNews((Intent) resultIntent);
                            // When the result carries no news items, the drawer is locked again
                            // and a no-fresh-news message replaces the pager.
                            if (newsItems == null || newsItems.length == 0) {
                                disableDrawer();
                                contentFragment.showError(R.string.informer_no_fresh_news);
                            } else {
                                // Opening the drawer after a successful load puts the headline
                                // list in front of the user first.
                                drawerLayout.openDrawer(Gravity.START);
                            }
                        } else {
                            disableDrawer();
                        }
                    }
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the loading view and locked drawer are
         * in place while the fetch runs.
         */
        @Override
        protected void onPreExecute() {
            contentFragment.showLoading();
            disableDrawer();
        }
    }

    /**
     * Returns the live array, not a copy. It is null until news has been shown once.
     */
    @Override
    public boolean[] getReadFlags() {
        return readFlags;
    }

    @Override
    public NewsItem[] getNewsItems() {
        return newsItems;
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent resultData) {
        // Request code 1 is the AgreementActivity launched from onResume. Any result other than
        // RESULT_OK closes the activity.
        if (requestCode == 1 && resultCode != RESULT_OK) {
            // не усе условия соблюдены
            finish();
        }
    }

    /**
     * Back first closes an open drawer, then walks back through the current page's WebView
     * history, and finally finishes the activity. An exception here is printed and the press is
     * consumed without finishing.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        final NewsPagerFragment fragment = contentFragment;
        try {
            if (fragment.pagerAdapter != null && !fragment.pagerAdapter.pages.isEmpty()) {
                final NewsPagerFragment.NewsPageFragment page =
                        fragment.pagerAdapter.pages.get(fragment.pager.getCurrentItem());
                if (page != null && page.webViewClient != null) {
                    final NewsWebViewClient controller = page.webViewClient;
                    // The page view is reset and any load in progress stopped before the history
                    // check, so goBack starts from a settled WebView.
                    controller.resetView(controller.webView);
                    controller.webView.stopLoading();
                    if (controller.webView.canGoBack()) {
                        controller.webView.goBack();
                        return;
                    }
                }
            }
            if (fragment.getActivity() != null) {
                fragment.getActivity().finish();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null to super skips restoring the old fragments, because both fragments are created
     * again below. The saved bundle is still used, merged into the intent.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(null);

        // Here we re-set the intent to contain the NewsItem array
        // after the activity gets restarted.
        if (savedInstanceState != null) {
            // The bundle holds the extras saved by onSaveInstanceState, including the "news"
            // array. With the action cleared, handleIntent shows those items instead of starting a
            // download.
            final Intent intent = getIntent();
            intent.setAction(null); /* To prevent reloading */
            intent.putExtras(savedInstanceState);
        }

        setContentView(R.layout.responsive_content_frame);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this,
                drawerLayout, 0, 0) {

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                InformerMainActivity.this.getDelegate().getSupportActionBar().setTitle(R.string.informer_news);
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                InformerMainActivity.this.getDelegate().getSupportActionBar().setTitle(R.string.informer_app_name);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);

        // The layout's swipe_refresh view must be a WebViewSwipeRefreshLayout, or this cast
        // throws. The callback makes it ask canChildScrollUp.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ((WebViewSwipeRefreshLayout) swipeRefresh)
                .setCanChildScrollUpCallback(this);
        swipeRefresh.setColorSchemeResources(R.color.appclub_primary,
                R.color.helpdesk_primary, R.color.informer_primary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no news yet, a pull does a full load. Otherwise it only reloads the WebView
                // of the current page, and only if that page has a client set.
                if (newsItems == null || newsItems.length == 0) {
                    loadNews();
                } else {
                    if (contentFragment != null) {
                        final NewsPagerFragment fragment = contentFragment;
                        try {
                            if (fragment.pagerAdapter != null
                                    && !fragment.pagerAdapter.pages.isEmpty()) {
                                final NewsPagerFragment.NewsPageFragment page =
                                        fragment.pagerAdapter.pages.get(fragment.pager.getCurrentItem());
                                if (page != null && page.webViewClient != null) {
                                    page.webView.reload();
                                }
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // create fragment object
        menuFragment = new NewsListFragment();
        // Both fragments are added by commit, which runs later. So fragment views may not exist
        // yet when onResume starts its first load.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, menuFragment)
                .commit();

        // create fragment object
        contentFragment = new NewsPagerFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, contentFragment)
                .commit();

        // When not finishing, form data and every cache-dir entry are deleted. Directories whose
        // path contains "shared_prefs" and a directory named "appclub" are kept. Form data and all
        // WebStorage data are then cleared in every case.
        final boolean reset = isFinishing();
        final WebViewDatabase webViewDB =
                WebViewDatabase.getInstance(this);
        final File internalCacheDir = getCacheDir();
        if (!reset) {
            try {
                webViewDB.clearFormData();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // listFiles returns an array of files or null. Each kept entry is skipped, and
            // everything else is removed through NewsPreferences.deleteRecursively.
            for (final File file : internalCacheDir.listFiles()) {
                new StringBuilder("file name is ").append(file.getName());
                if (file.isDirectory()) {
                    if (file.getAbsolutePath().contains("shared_prefs")
                            || "appclub".equals(file.getName())) {
                        continue;
                    }
                }
                NewsPreferences.deleteRecursively(file);
            }
        }

        try {
            webViewDB.clearFormData();
            WebStorage.getInstance().deleteAllData();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // clear old work manager works
        WorkScheduler.getInstance();
        // Cancels the hourly work with this tag and its notification, then clears the started
        // flag. onDestroy sees the flag cleared and enqueues the work again if autorun is on.
        WorkScheduler.cancelWork("the_most_specific_informer_tag_you_could_possibly_imagine");
        NewsUpdateWorker.cancelNotification(this);
        NewsPreferences.getInstance(this).setWorkManagerStarted(false);

        final NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels the notification that was posted with this drawable id as its notification
            // id.
            manager.cancel(R.drawable.informer_lg_logo2);
        }

        setActionBarTitle(R.string.informer_app_name);

        // The "from_notification" list arrives when the activity is opened from a notification.
        // Its toString becomes the label of the analytics event.
        final List<String> statNotifications =
                getIntent().getStringArrayListExtra("from_notification");
        if (statNotifications != null && statNotifications.size() > 0) {
            LGAssistantApplication.getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory("Informer")
                    .setAction("notification clicked")
                    .setLabel(statNotifications.toString())
                    .build());

        }
    }

    /**
     * The notifications item's check state mirrors the autorun preference. settings is loaded here
     * if onResume has not set it yet, so onOptionsItemSelected can use it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.informer_menu_news, menu);
        final MenuItem menuNotifs = menu.findItem(R.id.menu_get_notifications);
        if (settings == null) {
            settings = NewsPreferences.getInstance(this);
        }
        menuNotifs.setChecked(settings.isAutorunOnBoot());
        menuNotifs.setTitle(R.string.menu_get_notifications);

        return true;
    }

    /**
     * Enqueues the hourly news work when leaving, if autorun is on and the stored started flag is
     * false. The flag is then set so the work is not enqueued twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // start work manager
        WorkScheduler.getInstance();
        final NewsPreferences settings = NewsPreferences.getInstance(this);
        if (!settings.prefs.getBoolean("INFORMER_WRKMNGR_STARTED", false)) {
            if (settings.isAutorunOnBoot()) {
                WorkScheduler.enqueueHourlyWork(NewsUpdateWorker.class,
                        "the_most_specific_informer_tag_you_could_possibly_imagine");
                settings.setWorkManagerStarted(true);
            }
        }
    }

    // AppCompat hands the menu key to the action bar before onKeyUp: an open drawer comes first
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && drawerLayout.isDrawerOpen(Gravity.START)) {
            // With the drawer open, the menu key's down event is consumed here. Its up event goes
            // to onKeyUp, which closes the drawer, so the action bar never opens its menu.
            return event.getAction() != KeyEvent.ACTION_UP || onKeyUp(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    // menu key: close an open drawer, otherwise handled by the action bar
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        new StringBuilder("onKeyUp ").append(keyCode).append(" ").append(event);
        // Only the up event of the menu key is handled. Every other key or action falls through to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                getDelegate().getSupportActionBar().openOptionsMenu();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The drawer toggle handles the home button first. Starting the About or agreement screen sets
     * startingActivity so the next loadNews does not force a fresh download.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final android.support.v7.app.ActionBarDrawerToggle toggle = drawerToggle;
        // home button toggles the drawer
        final boolean handled = toggle.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_about:
                startingActivity = true;
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_user_agreement:
                final Intent intent =
                        new Intent(this, AgreementActivity.class);
                intent.putExtra("view", true);
                startingActivity = true;
                startActivity(intent);
                return true;
            case R.id.menu_get_notifications:
                // Flips the stored autorun value, writing the key directly. The check mark is set
                // to match, and an analytics event records the new state.
                final boolean autorun = !settings.isAutorunOnBoot();
                item.setChecked(autorun);
                settings.prefs.edit()
                        .putBoolean("PREFS_AUTORUN_BOOT", autorun)
                        .apply();

                LGAssistantApplication.getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Informer")
                        .setAction(autorun ? "notification checkbox enabled"
                                : "notification checkbox disabled")
                        .build());
                new StringBuilder("autorun read set to = ").append(autorun)
                        .append(" title=").append(item.getTitle());
                return true;
        }
        new StringBuilder("onOptionsItemSelected nodata = ").append(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so each
     * call is wrapped. After this, a finished load only stores its result.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        resumed = false;
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Called before the options menu is shown to allow any items to be
     * updated.
     * <p/>
     * It is called every time the options menu is opened.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
        final boolean drawerVisible = drawerLayout.isDrawerVisible(Gravity.START);
        // Hide if it is opened
        for (int i = 0; i < menu.size(); i++) {
            // All items are hidden while the drawer is open or visible. Drawer state changes call
            // invalidateOptionsMenu, which brings this method back.
            menu.getItem(i).setVisible(
                    !drawerOpen && !drawerVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the screen-off and starting-activity flags and marks the activity resumed. It
     * registers the connectivity receiver, then checks the agreement. Only after the agreement is
     * accepted does it register the screen-off receiver and replay the pending intent or check the
     * network.
     */
    @Override
    public void onResume() {
        super.onResume();
        screenOffSeen = false;
        startingActivity = false;

        resumed = true;
        // Unregisters first so a second onResume without onPause does not register the receiver
        // twice.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        boolean next = true;
        // Without an accepted agreement, AgreementActivity is started for result and nothing
        // loads. The connectivity receiver is already registered at this point, though.
        if (!AssistantPrefs.isAgreementAccepted(this)) {
            next = false;
            startingActivity = true;
            startActivityForResult(new Intent(this, AgreementActivity.class), 1);
        }
        if (!next) {
            return;
        }
        settings = NewsPreferences.getInstance(this);

        try {
            unregisterReceiver(screenOffReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        registerReceiver(screenOffReceiver, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));

        // A load left pending while paused is replayed from the saved intent. Otherwise
        // checkNetworkAndLoad decides again whether to load.
        if (reloading && mobileAllowed) {
            try {
                handleIntent(getIntent());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            checkNetworkAndLoad();
        }
    }

    /**
     * Copies all intent extras, including the "news" parcels, into the bundle that onCreate merges
     * back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getIntent() != null && getIntent().getExtras() != null) {
            outState.putAll(getIntent().getExtras());
        }
    }

    /**
     * Guards against re-entry into loadNews while a call is still running. It is true only for the
     * length of that call.
     */
    private boolean loadingNews = false;

    /**
     * Marks a reload as pending, shows the loading view and passes the intent to handleIntent.
     */
    private void loadNews() {
        if (loadingNews) {
            return;
        }
        loadingNews = true;
        // reload from scratch only while the activity is in the foreground
        final boolean restart = resumed && !screenOffSeen && !startingActivity;
        // When restart is false, the current intent is reused as it is. An "error" extra shows
        // that error, and otherwise its "news" array is shown again, or the activity finishes if
        // there is none.
        final Intent intent = getIntent();
        // Setting ACTION_MAIN makes handleIntent start a NewsLoadTask instead of showing the saved
        // news.
        if (restart) {
            intent.setAction(Intent.ACTION_MAIN);
            setIntent(intent);
        }
        contentFragment.showLoading();
        reloading = true;
        handleIntent(intent);
        loadingNews = false;
    }

    /**
     * Set by every startActivity call and by the menu and agreement launches. It is cleared in
     * onResume.
     */
    private boolean startingActivity = false;

    /**
     * Sets the flag before launching, so a connectivity change while the other screen is in front
     * does not force a fresh download through loadNews.
     */
    @Override
    public void startActivity(final Intent intent) {
        startingActivity = true;
        super.startActivity(intent);
    }
}
