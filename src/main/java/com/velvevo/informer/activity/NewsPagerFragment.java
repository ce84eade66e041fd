/*
 * Shows the news items as pages in a custom ViewPager, one WebView fragment per item, with a wait
 * overlay for loading and error states. onContentLoaded takes the item and read-flag arrays and
 * builds a new adapter only when the items differ. Each page change activates only the selected
 * WebView and mirrors its load state in the activity's refresh indicator. It also syncs the list
 * fragment's selection and posts markReadRunnable 500 ms later. That runnable marks the current
 * page as read in memory and in NewsPreferences, updates the badge count and repaints the list.
 * Page fragments reach the activity and this fragment through fields set by the adapter.
 */
package com.velvevo.informer.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;
import com.velvevo.informer.NewsItem;
import com.velvevo.informer.NewsPreferences;
import com.velvevo.informer.view.TouchWebView;
import com.velvevo.informer.view.ViewPagerCustom;
import com.velvevo.informer.work.NewsUpdateWorker;

import java.util.Arrays;
import java.util.Hashtable;

public final class NewsPagerFragment extends Fragment {
    ViewPagerCustom pager;
    NewsPagerAdapter pagerAdapter;
    private NewsItem[] newsItems;
    /**
     * -1 until a page is selected, content is loaded or selectPage runs.
     */
    private int currentPosition = -1;
    /**
     * Compared with the clock in markReadRunnable: marking happens only when more than 500 ms have
     * passed since this time.
     */
    private long lastPageChangeTime;
    // marks the currently shown page as read
    private Runnable markReadRunnable = new Runnable() {
        public final void run() {
            InformerMainActivity informerMainActivity = (InformerMainActivity) NewsPagerFragment.this.getActivity();
            // Carries on only when the wait overlay is missing or hidden. While loading or an
            // error is shown, any further pending runs are removed and nothing is marked.
            if (NewsPagerFragment.this.waitView == null || NewsPagerFragment.this.waitView.getVisibility() != View.VISIBLE) {
            }
            else
            {
                NewsPagerFragment.this.waitView.removeCallbacks(this);
                return;
            }
            if (informerMainActivity != null) {
                long currentTimeMillis = System.currentTimeMillis();
                // Takes the same lock as the synchronized selectPage, so currentPosition and
                // readFlags are read together.
                synchronized (NewsPagerFragment.this) {
                    // The length check guards the upper bound of currentPosition; any exception
                    // inside the try is printed and the steps after it are skipped.
                    if (currentTimeMillis - NewsPagerFragment.this.lastPageChangeTime > 500 && NewsPagerFragment.this.readFlags != null && NewsPagerFragment.this.readFlags.length > NewsPagerFragment.this.currentPosition) {
                        new StringBuilder("RunRead ").append(NewsPagerFragment.this.currentPosition).append(" ").append(NewsPagerFragment.this.readFlags);
                        try {
                            // Each page is marked once: an unread flag is set here, then the later
                            // steps run only on that first change.
                            if (!NewsPagerFragment.this.readFlags[NewsPagerFragment.this.currentPosition]) {
                                new StringBuilder("set screen ").append(NewsPagerFragment.this.currentPosition).append(" as read!");
                                NewsPagerFragment.this.readFlags[NewsPagerFragment.this.currentPosition] = true;
                                // Stores the read state by the item's newsId cast to int before
                                // the badge count is recomputed.
                                NewsPreferences.getInstance(informerMainActivity).markAsRead((int) NewsPagerFragment.this.newsItems[NewsPagerFragment.this.currentPosition].newsId);
                                NewsUpdateWorker.updateBadgeCount(informerMainActivity);
                                LGAssistantApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("Informer").setAction("page read").setLabel(" id=" + NewsPagerFragment.this.newsItems[NewsPagerFragment.this.currentPosition].newsId + " title= " + NewsPagerFragment.this.newsItems[NewsPagerFragment.this.currentPosition].title).build());
                                int position = NewsPagerFragment.this.currentPosition;
                                // The activity's own readFlags field and the list are updated only
                                // while the activity is resumed; the invalidate repaints the title
                                // in the normal typeface.
                                if (informerMainActivity.resumed) {
                                    informerMainActivity.readFlags[position] = true;
                                    informerMainActivity.menuFragment.listView.invalidateViews();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    private boolean[] readFlags;
    private View rootView;
    private boolean resumed;
    private View waitView;

    @SuppressLint("SetJavaScriptEnabled")
    public static final class NewsPageFragment extends Fragment {
        boolean isActive;
        NewsPagerFragment parentFragment;
        int position;
        ViewPagerCustom pager;
        private NewsItem newsItem;

        private View rootView;
        NewsWebViewClient webViewClient;
        TouchWebView webView;

        /**
         * Exposed to page scripts as "buttonListener"; each onClick sends an analytics event with
         * the item's id and title, and failures are only printed.
         */
        final class ButtonClickBridge {
            @JavascriptInterface
            public final void onClick() {
                try {
                    LGAssistantApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("Informer").setAction("button click").setLabel("id=" + NewsPageFragment.this.newsItem.newsId + " title=" + NewsPageFragment.this.newsItem.title).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            Bundle arguments = this.getArguments();
            new StringBuilder("onCreateView arg=").append(arguments);
            // Without arguments an empty View is returned and no WebView is set up.
            if (arguments == null) {
                return new View(getActivity());
            }
            // Falls back to the activity's content pager when the adapter has not set one.
            if (this.pager == null) {
                this.pager = ((InformerMainActivity) getActivity()).contentFragment.pager;
            }
            this.newsItem = (NewsItem) arguments.getParcelable("news_item");
            new StringBuilder("onCreateView ").append(this.newsItem.title);
            this.rootView = layoutInflater.inflate(R.layout.news_pager_vertical_item, viewGroup, false);
            this.webView = (TouchWebView) this.rootView.findViewById(R.id.touchwebview);
            // Pages load from cache and fall back to the network; zoom works by gesture with the
            // built-in controls hidden, and form data and passwords are not saved.
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setBuiltInZoomControls(true);
            this.webView.getSettings().setDisplayZoomControls(false);
            this.webView.getSettings().setSupportZoom(true);
            this.webView.getSettings().setSaveFormData(false);
            this.webView.getSettings().setSavePassword(false);
            try {
                // Building the client sets the WebView's user agent. If that throws, the
                // no_permissions toast is shown, the activity is finished and the inflated view is
                // returned without loading.
                this.webViewClient = new NewsWebViewClient(getActivity(), this.newsItem.getFileUrl(), this.webView);
                this.webViewClient.listener = new NewsWebViewClient.LoadStateListener() {
                    private boolean isCurrentPage() {
                        if (NewsPageFragment.this.pager == null) {
                            NewsPageFragment.this.pager = ((InformerMainActivity) NewsPageFragment.this.getActivity()).contentFragment.pager;
                        }
                        // Only the page the pager currently shows may change the activity's
                        // refresh indicator, so loads in neighboring offscreen pages do not toggle
                        // it.
                        return NewsPageFragment.this.pager != null && NewsPageFragment.this.pager.getCurrentItem() == NewsPageFragment.this.position;
                    }

                    public final void onPageLoadFinished() {
                        NewsPageFragment.this.isActive = false;
                        if (NewsPageFragment.this.getActivity() != null && isCurrentPage()) {
                            ((InformerMainActivity) NewsPageFragment.this.getActivity()).setRefreshing(false);
                        }
                    }

                    public final void onPageLoadStarted() {
                        NewsPageFragment.this.isActive = true;
                        if (NewsPageFragment.this.getActivity() != null && isCurrentPage()) {
                            ((InformerMainActivity) NewsPageFragment.this.getActivity()).setRefreshing(true);
                        }
                    }
                };
            } catch (Exception e) {
                new StringBuilder("no permission! ").append(e);
                Toast.makeText(getContext(), R.string.no_permissions, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return this.rootView;
            }
            // The bridge is added only above JELLY_BEAN, where script access needs the
            // @JavascriptInterface annotation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                this.webView.addJavascriptInterface(new ButtonClickBridge(), "buttonListener");
            }
            // The client is attached before loadUrl, so the listener also hears the first load.
            this.webView.setWebViewClient(this.webViewClient);
            this.webView.loadUrl(this.newsItem.getFileUrl());
            this.webView.setOnZoomListener(new TouchWebView.OnZoomListener() {
                public final void onZoomChanged(boolean zoomedIn) {
                    NewsPagerFragment newsPagerFragment = NewsPageFragment.this.parentFragment;
                    // Zoom state is written to the pager; the drawer is locked closed while zoomed
                    // in and unlocked again when zoomed out.
                    newsPagerFragment.pager.zoomed = zoomedIn;
                    if (newsPagerFragment.getActivity() != null) {
                        InformerMainActivity informerMainActivity = (InformerMainActivity) newsPagerFragment.getActivity();
                        if (zoomedIn) {
                            informerMainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        } else {
                            informerMainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                    }
                }
            });
            return this.rootView;
        }

        @Override
        public final void onResume() {
            super.onResume();
            if (this.webViewClient != null) {
                // Lets an appclub link start the app again after the user returns to this page.
                this.webViewClient.redirectedToApp = false;
            }
        }
    }

    final class NewsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page fragments created by this adapter, by position; onPageSelected and onContentLoaded
         * walk it.
         */
        final Hashtable<Integer, NewsPageFragment> pages = new Hashtable<>();

        public NewsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only for positions with no fragment in the fragment
            // manager. The new page gets its position, this fragment and the pager directly, and
            // its item through arguments.
            NewsPageFragment newsPageFragment = new NewsPageFragment();
            newsPageFragment.position = i;
            newsPageFragment.parentFragment = NewsPagerFragment.this;
            newsPageFragment.pager = NewsPagerFragment.this.pager;
            Bundle bundle = new Bundle();
            bundle.putParcelable("news_item", NewsPagerFragment.this.newsItems[i]);
            bundle.putInt("position", i);
            newsPageFragment.setArguments(bundle);
            this.pages.put(Integer.valueOf(i), newsPageFragment);
            return newsPageFragment;
        }

        @Override
        public final int getCount() {
            // No items yet means zero pages.
            return NewsPagerFragment.this.newsItems != null ? NewsPagerFragment.this.newsItems.length : 0;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(R.layout.vertical_pager_fragment, null);
        this.waitView = this.rootView.findViewById(R.id.layout_wait);
        this.pager = (ViewPagerCustom) this.rootView.findViewById(R.id.content_pager);
        this.pager.setOrientation(false);
        this.pager.setOnPageChangeListener(new ViewPagerCustom.OnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                try {
                    // Page changes that arrive while the fragment is not added are ignored.
                    if (!NewsPagerFragment.this.isAdded()) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Every created page is deactivated first, then only the selected page's WebView
                // is set active.
                if (NewsPagerFragment.this.pagerAdapter.pages != null) {
                    for (NewsPageFragment page : NewsPagerFragment.this.pagerAdapter.pages.values()) {
                        page.webView.setActive(false);
                    }
                }
                if (!(NewsPagerFragment.this.pagerAdapter.pages == null || NewsPagerFragment.this.pagerAdapter.pages.get(position) == null || NewsPagerFragment.this.pagerAdapter.pages.get(position).webView == null)) {
                    NewsPagerFragment.this.pagerAdapter.pages.get(position).webView.setActive(true);
                    NewsPageFragment newsPageFragment = NewsPagerFragment.this.pagerAdapter.pages.get(position);
                    // The refresh indicator takes the new page's isActive, so switching to a page
                    // still loading shows the spinner.
                    if (newsPageFragment.getActivity() != null && newsPageFragment.pager.getCurrentItem() == newsPageFragment.position) {
                        ((InformerMainActivity) newsPageFragment.getActivity()).setRefreshing(newsPageFragment.isActive);
                    }
                }
                // The runnable runs later on the UI thread, after currentPosition is set below, so
                // it marks the page just selected.
                NewsPagerFragment.this.waitView.postDelayed(NewsPagerFragment.this.markReadRunnable, 500);
                NewsPagerFragment.this.currentPosition = position;
                InformerMainActivity informerMainActivity = (InformerMainActivity) NewsPagerFragment.this.getActivity();
                // The list's highlight follows the pager. The list is scrolled and repainted only
                // when the list fragment is resumed and has its adapter.
                if (informerMainActivity.resumed && informerMainActivity.menuFragment != null) {
                    NewsListFragment newsListFragment = informerMainActivity.menuFragment;
                    newsListFragment.selectedIndex = position;
                    if (newsListFragment.resumed && newsListFragment.listView != null && newsListFragment.adapter != null) {
                        newsListFragment.listView.setSelection(position);
                        newsListFragment.listView.invalidateViews();
                    }
                }
            }
        });
        return this.rootView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.resumed = false;
    }

    /**
     * Needs onCreateView to have run, because pager and waitView are used directly. Null arrays
     * are ignored, leaving the current state as it is.
     */
    public final void onContentLoaded(NewsItem[] newsItems, boolean[] readFlags) {
        if (getActivity() != null) {
            if (newsItems == null || readFlags == null) {
                new StringBuilder("onContentLoaded error news/markers array! ").append(newsItems).append(" ").append(readFlags);
                return;
            }
            // Compares element by element with NewsItem.equals. For example, reloading the same
            // five items keeps the adapter and its pages and only swaps in the new flags.
            boolean itemsChanged = !Arrays.equals(this.newsItems, newsItems);
            this.newsItems = newsItems;
            this.readFlags = readFlags;
            this.pager.setVisibility(View.VISIBLE);
            this.waitView.setVisibility(View.GONE);
            // other items need a new adapter: the pager drops its pages and starts at the first
            if (this.pagerAdapter == null || itemsChanged) {
                if (this.pagerAdapter != null) {
                    // a FragmentPagerAdapter only detaches the pages it drops, and the new one would
                    // take them up again by position: they are removed for good
                    this.pager.setAdapter(null);
                    FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
                    for (NewsPageFragment page : this.pagerAdapter.pages.values()) {
                        transaction.remove(page);
                    }
                    // Runs at once, so the old pages are gone before the new adapter asks the
                    // fragment manager for them; it also works after the state has been saved.
                    transaction.commitNowAllowingStateLoss();
                }
                this.pagerAdapter = new NewsPagerAdapter(this.getChildFragmentManager());
                this.pager.setAdapter(this.pagerAdapter);
            }
            this.pager.invalidate();
            // The current page after loading gets the same delayed read-mark as a swipe.
            this.currentPosition = this.pager.getCurrentItem();
            this.waitView.postDelayed(this.markReadRunnable, 500);
        }
    }

    /**
     * Reuses the wait overlay with the error image and message in place of the spinner; while it
     * shows, markReadRunnable marks nothing.
     */
    public final void showError(int resId) {
        if (this.waitView != null && this.rootView != null) {
            this.waitView.setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.informer_error_image).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.progress_large).setVisibility(View.GONE);
            TextView textView = (TextView) this.rootView.findViewById(R.id.txt_load_news);
            textView.setText(resId);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronized with markReadRunnable. An index at or past the page count is ignored.
     */
    public final synchronized void selectPage(int idx) {
        if (getActivity() != null) {
            if (this.pager != null && this.pagerAdapter != null && this.pagerAdapter.getCount() > idx) {
                this.pager.setCurrentItem(idx);
                this.currentPosition = idx;
            }
        }
    }

    /**
     * Shows the spinner overlay; waitView is set together with rootView in onCreateView.
     */
    public final void showLoading() {
        if (this.rootView != null) {
            this.waitView.setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.informer_error_image).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.progress_large).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.txt_load_news).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
    }
}
