/*
 * Shows one app's details page inside PagerDetailsActivity. It looks up the AppEntry for
 * packageName in AppRegistry's shared instance, fills in the icon, name, description, size and
 * version, and drives a download progress panel from entry.info. Screenshots come from a
 * ScreenshotLoader that onCreate builds from the "urls" and "files" arguments and onStart starts
 * with the activity's LoadHelper. Each screenshot is a ScreenItem that moves from loadedScreens to
 * pendingScreens on pause and back on resume. listener reacts to load events by posting view
 * updates and re-running loadScreens, and onDestroy recycles the bitmaps still held in
 * pendingScreens.
 */
package com.velvevo.essential.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.assistant.R;
import com.velvevo.essential.apps.AppItem;
import com.velvevo.essential.apps.ScreenshotLoader;
import com.velvevo.updater.service.LoadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class AppDetailsFragment extends Fragment {
    /**
     * Read from the "packageName" argument in onCreate and used as the key into AppRegistry.
     */
    public String packageName;
    ScreenshotLoader screenshots;
    /**
     * Becomes true once every screenshot is decoded and shown; after that onScreenLoaded ignores
     * further events.
     */
    private boolean loaded;
    private View rootView;
    /**
     * True from the end of onResume until onPause; while it is false, a finished screenshot also
     * triggers the ACTION_LOADED_SCREEN broadcast.
     */
    private boolean resumed;
    /**
     * Looked up in onCreateView, which finishes the activity when it is null; onResume checks it
     * before using it.
     */
    private AppRegistry.AppEntry appEntry;
    private View detailsLayout;
    private View progressLayout;
    private TextView percentText;
    private TextView sizeText;
    private ProgressBar progressBar;
    /**
     * Item i here backs child i of layout_screens. While paused the items sit in pendingScreens
     * instead, so only one of the two lists holds them at a time.
     */
    private final ArrayList<ScreenItem> loadedScreens;
    private final ArrayList<ScreenItem> pendingScreens;
    final ScreenLoadListener listener;

    public AppDetailsFragment() {
        this.loadedScreens = new ArrayList<ScreenItem>();
        this.pendingScreens = new ArrayList<ScreenItem>();
        this.listener = new ScreenLoadListener() {
            @Override
            public final void onLoadStarted() {
                // rootView.post runs the change on the UI thread, so these callbacks can be called
                // from any thread once the view exists.
                AppDetailsFragment.this.rootView.post(new Runnable() {
                    @Override
                    public final void run() {
                        AppDetailsFragment.this.showProgress();
                    }
                });
            }
            
            @Override
            public final void onScreenLoaded(final String path) {
                if (AppDetailsFragment.this.loaded) {
                    return;
                }
                // A path that is not in this fragment's files list is ignored.
                if (AppDetailsFragment.this.screenshots.files.indexOf(path) < 0) {
                    return;
                }
                // While paused, a path found among the parked items triggers one broadcast, so a
                // ScreenViewActivity that is showing and has its receiver registered can retry its
                // pages; break keeps it to one broadcast per event.
                if (!AppDetailsFragment.this.resumed) {
                    for (final ScreenItem screenItem : AppDetailsFragment.this.pendingScreens) {
                        if (TextUtils.equals(path, screenItem.path)) {
                            AppDetailsFragment.this.getActivity().sendBroadcast(new Intent("com.velvevo.essential.activity.ACTION_LOADED_SCREEN"));
                            break;
                        }
                    }
                }
                // With no view yet, loadScreens returns false without touching any views.
                AppDetailsFragment.this.loadScreens();
            }
            
            @Override
            public final void onProgressChanged() {
                AppDetailsFragment.this.rootView.post(new Runnable() {
                    @Override
                    public final void run() {
                        AppDetailsFragment.this.updateProgress();
                    }
                });
            }
            
            @Override
            public final void onProgressHidden() {
                AppDetailsFragment.this.rootView.post(new Runnable() {
                    @Override
                    public final void run() {
                        AppDetailsFragment.this.hideProgress();
                    }
                });
            }
            
            @Override
            public final void onLoadFinished() {
                // After loading ends, any screenshots still missing are retried and the installed
                // badge is refreshed.
                AppDetailsFragment.this.loadScreens();
                AppDetailsFragment.this.updateInstalledIcon();
            }
        };
    }
    
    private void hideProgress() {
        this.progressLayout.setVisibility(View.GONE);
    }
    
    private void updateProgress() {
        this.detailsLayout.post(new Runnable() {
            @Override
            public final void run() {
                // The percentage is clamped to 100 at the top; a negative value hides the panel,
                // though the texts are still filled in.
                int percentDownload =
                        AppDetailsFragment.this.appEntry.info.getPercentDownload();
                if (percentDownload >= 100) {
                    percentDownload = 100;
                }
                if (percentDownload < 0) {
                    AppDetailsFragment.this.progressLayout.setVisibility(View.GONE);
                } else {
                    AppDetailsFragment.this.progressLayout.setVisibility(View.VISIBLE);
                }
                AppDetailsFragment.this.percentText.setText(String.valueOf(percentDownload) + "%");
                final int size = AppDetailsFragment.this.appEntry.info.getSize();
                // The 100.0 forces floating-point division: with size 2000000 and 50%, the
                // downloaded part is (int)(2000000 * 0.5) = 1000000, whereas integer 50 / 100
                // would give 0. Both sides are formatted by AppItem.formatSize against the full
                // size.
                final String progressText = AppItem.formatSize((int)(size * (percentDownload / 100.0)), false, size) + "/" + AppItem.formatSize(size, true, size);
                AppDetailsFragment.this.sizeText.setText(progressText);
                AppDetailsFragment.this.progressBar.setProgress(percentDownload);
            }
        });
    }
    
    /**
     * Returns true when there is nothing to load or every parked-in item has decoded, and false
     * when there is no view yet or some file is not decodable yet.
     */
    private boolean loadScreens() {
        new StringBuilder("loadScreens() ").append(this.loadedScreens.size());
        // With no URLs there are no screenshots, so only the spinners are hidden.
        if (this.screenshots.urls == null || this.screenshots.urls.length == 0) {
            if (this.rootView != null) {
                this.setProgressVisible(false);
            }
            return true;
        }
        if (this.rootView == null) {
            return false;
        }
        final LinearLayout list = (LinearLayout) this.rootView.findViewById(R.id.layout_screens);
        boolean allLoaded = true;
        // Walks the shorter of the view children and loadedScreens. Each child is expected to be a
        // FrameLayout whose first child is the ImageView.
        for (int i = 0; i < list.getChildCount() && i < this.loadedScreens.size(); ++i) {
            final ImageView imageView = (ImageView) ((FrameLayout)list.getChildAt(i)).getChildAt(0);
            final ScreenItem item = this.loadedScreens.get(i);
            // Items that are already loaded are skipped, so each image and click listener is set
            // only once.
            if (!item.loaded) {
                final Bitmap bitmap = item.loadBitmap();
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            // The viewer gets the whole files list plus this item's index in it,
                            // so it opens on the tapped screenshot.
                            final int index = AppDetailsFragment.this.screenshots.files.indexOf(item.path);
                            if (!AppDetailsFragment.this.screenshots.files.isEmpty()) {
                                final Intent intent = new Intent(AppDetailsFragment.this.getActivity(), com.velvevo.essential.activity.ScreenViewActivity.class);
                                intent.putExtra("list", (ArrayList)AppDetailsFragment.this.screenshots.files);
                                intent.putExtra("select", index);
                                AppDetailsFragment.this.startActivity(intent);
                            }
                        }
                    });
                }
                else {
                    allLoaded = false;
                }
            }
        }
        // Completion also needs one item per URL: with 3 URLs but only 2 files, loaded never
        // becomes true. While paused, loadedScreens is empty, so this check fails.
        if (allLoaded && this.screenshots.urls != null && this.screenshots.urls.length == this.loadedScreens.size()) {
            this.setProgressVisible(false);
            this.loaded = true;
        }
        return allLoaded;
    }
    
    /**
     * Takes a fresh registry entry when one exists, otherwise keeps the previous one. A negative
     * download percentage means no progress panel.
     */
    private void loadDetails() {
        final AppRegistry.AppEntry entry = AppRegistry.Holder.instance.getEntry(this.packageName);
        if (entry != null) {
            this.appEntry = entry;
        }
        if (this.appEntry.info.getPercentDownload() < 0) {
            this.hideProgress();
        }
        else {
            this.showProgress();
            this.updateProgress();
        }
    }
    
    /**
     * The bundle keys here must match the ones read in onCreate.
     */
    public static AppDetailsFragment newInstance(final String packageName, final String[] imageUrls, final ArrayList<String> imageFiles) {
        final AppDetailsFragment detailsFragment = new AppDetailsFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        bundle.putStringArray("urls", imageUrls);
        bundle.putStringArrayList("files", imageFiles);
        detailsFragment.setArguments(bundle);
        return detailsFragment;
    }
    
    private void updateInstalledIcon() {
        if (this.rootView == null) {
            return;
        }
        // Installed and update available gives the to-install badge; installed and current gives
        // the installed badge. Not installed uses INVISIBLE, which keeps the badge's space in the
        // layout.
        final StartupActivity.InstallCheck appStatus = StartupActivity.checkInstall(this.getActivity(), this.packageName, this.appEntry.app.getVersionCode());
        final ImageView imageView = (ImageView)this.rootView.findViewById(R.id.img_installed_details_np);
        if (appStatus.installed) {
            imageView.setVisibility(View.VISIBLE);
            int imageResource;
            if (appStatus.updateAvailable) {
                imageResource = R.drawable.appclub_to_install;
            } else {
                imageResource = R.drawable.appclub_installed;
            }
            imageView.setImageResource(imageResource);
        }
        else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Both spinners always change together; rootView must exist.
     */
    private void setProgressVisible(final boolean visible) {
        this.rootView.findViewById(R.id.progress_bar_details1).setVisibility(visible ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.progress_bar_details2).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    private void showProgress() {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.updateProgress();
    }
    
    @SuppressLint({ "SetJavaScriptEnabled" })
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(R.layout.appclub_details, viewGroup, false);
        this.appEntry = AppRegistry.Holder.instance.getEntry(this.packageName);
        // With no registry entry the host activity is finished, and a blank View is returned so
        // the fragment still has a view.
        if (this.appEntry == null) {
            this.getActivity().finish();
            return new View(this.getActivity());
        }
        new StringBuilder("onCreateView ").append(this.packageName);
        final ImageView imageView = (ImageView) this.rootView.findViewById(R.id.img_icon_detail_np);
        if (this.appEntry.icon != null) {
            imageView.setImageBitmap(this.appEntry.icon);
        }
        if (this.appEntry.app.isRecommended()) {
            this.rootView.findViewById(R.id.img_recommended_details_np).setVisibility(View.VISIBLE);
        }
        else {
            this.rootView.findViewById(R.id.img_recommended_details_np).setVisibility(View.GONE);
        }
        this.detailsLayout = this.rootView.findViewById(R.id.layout_app_details);
        this.progressLayout = this.rootView.findViewById(R.id.layout_app_progress);
        this.percentText = (TextView) this.rootView.findViewById(R.id.txt_percent_load);
        this.sizeText = (TextView) this.rootView.findViewById(R.id.txt_sizeload_detail);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressbar_item_load_details);
        ((TextView)this.rootView.findViewById(R.id.txt_app_name_detail_np)).setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(this.appEntry.app.getAppName(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(this.appEntry.app.getAppName())).toString());
        final WebView webView = (WebView) this.rootView.findViewById(R.id.txt_description_detail);
        webView.getSettings().setJavaScriptEnabled(true);
        // toHexString of an opaque ARGB color gives eight digits, and substring(2) drops the alpha
        // pair: 0xFF333333 gives "ff333333", which becomes "333333".
        String string = "<font color=\"#" + Integer.toHexString(this.getResources().getColor(R.color.app_primary_text)).substring(2) + "\"/>";
        webView.loadDataWithBaseURL(null, string + this.appEntry.app.getDescription(), "text/html", "utf-8", null);
        webView.setBackgroundColor(this.getResources().getColor(R.color.white));
        webView.setBackgroundResource(R.color.white);
        ((TextView)this.rootView.findViewById(R.id.txt_appsize_detail)).setText(this.getString(R.string.appclub_size_app) + " " + this.appEntry.app.getSizeText());
        final TextView textView = (TextView) this.rootView.findViewById(R.id.txt_appversion_detail);
        StringBuilder sb;
        // When the app has no version string, the download info's version code is shown instead.
        if (!TextUtils.isEmpty(this.appEntry.app.getVersion())) {
            sb = new StringBuilder();
            sb.append(this.getString(com.lge.assistant.R.string.version));
            sb.append(" ");
            sb.append(this.appEntry.app.getVersion());
        }
        else {
            sb = new StringBuilder();
            sb.append(this.getString(com.lge.assistant.R.string.version));
            sb.append(" ");
            sb.append(this.appEntry.info.getVersionCode());
        }
        textView.setText(sb.toString());
        // This must come after the progress views above are assigned, because loadDetails writes
        // to them.
        this.loadDetails();
        if (this.screenshots.urls == null || this.screenshots.urls.length == 0) {
            this.setProgressVisible(false);
            return this.rootView;
        }
        // One ScreenItem per file, in files order, so an item's index matches its index in files.
        final Iterator<String> iterator = this.screenshots.files.iterator();
        while (iterator.hasNext()) {
            this.loadedScreens.add(new ScreenItem(iterator.next()));
        }
        this.setProgressVisible(true);
        this.rootView.findViewById(R.id.scroll_description).setHorizontalScrollBarEnabled(false);
        // A new view starts with nothing shown, so completion is reset.
        this.loaded = false;
        return this.rootView;
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        // Parks the items so loadScreens shows nothing new while paused, and marks the fragment as
        // not resumed so finished loads are broadcast.
        this.pendingScreens.addAll(this.loadedScreens);
        this.loadedScreens.clear();
        this.resumed = false;
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Bundle arguments = this.getArguments();
        this.packageName = arguments.getString("packageName");
        // An empty name finishes the activity, but setup continues so that screenshots is never
        // null afterwards.
        if (TextUtils.isEmpty(this.packageName)) {
            this.getActivity().finish();
        }
        this.screenshots = new ScreenshotLoader(arguments.getStringArray("urls"), arguments.getStringArrayList("files"));
    }
    
    public final void setLoadHelper(final LoadHelper loadHelper) {
        this.screenshots.startLoading(loadHelper);
    }
    
    @Override
    public final void onStop() {
        super.onStop();
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only parked items that finished decoding are recycled. loadBitmap hands back the cached
        // bitmap, so this recycles the bitmap that is on screen.
        for (final ScreenItem screenItem : this.pendingScreens) {
            if (screenItem.loaded && screenItem.loadBitmap() != null) {
                screenItem.loadBitmap().recycle();
            }
        }
        System.gc();
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        // The cast requires the host to be PagerDetailsActivity; loading is started every time the
        // fragment starts.
        this.setLoadHelper(((PagerDetailsActivity)this.getActivity()).loadHelper);
    }
    
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // A null entry means onCreateView already finished the activity.
        if (this.appEntry == null) {
            return;
        }
        // Items come back from the parked list before the refresh, and resumed is set last, so
        // loads that finish during the refresh still count as paused.
        this.loadedScreens.addAll(this.pendingScreens);
        this.pendingScreens.clear();
        this.loadDetails();
        this.loadScreens();
        this.updateInstalledIcon();
        this.resumed = true;
    }

    /**
     * One screenshot file with a lazily decoded and cached bitmap; loaded means bitmap currently
     * holds a usable decode.
     */
    final class ScreenItem
    {
        final String path;
        private Bitmap bitmap;
        boolean loaded;

        ScreenItem(String path) {
            this.path = path;
        }

        public final Bitmap loadBitmap() {
            // A missing file means the loader has not written it yet, so the item stays unloaded
            // and can be retried.
            if (!new File(this.path).exists()) {
                this.loaded = false;
                return null;
            }
            // A recycled bitmap, for example from onDestroy, is dropped so the file is decoded
            // again.
            if (this.bitmap != null && this.bitmap.isRecycled()) {
                this.bitmap = null;
            }
            if (this.loaded && this.bitmap != null && !this.bitmap.isRecycled()) {
                return this.bitmap;
            }
            Bitmap bitmap = null;
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager) AppDetailsFragment.this.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass reads the image size without allocating pixels. An image at
                // least as wide as the screen is decoded at half size in each dimension: a
                // 1440-pixel-wide file on a 1080-pixel screen decodes 720 wide.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(this.path, options);
                if (options.outWidth >= displayMetrics.widthPixels) {
                    options.inSampleSize = 2;
                }
                options.inJustDecodeBounds = false;
                options.inScaled = true;
                options.inDensity = displayMetrics.densityDpi;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap = BitmapFactory.decodeFile(this.path, options);
                this.bitmap = bitmap;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Throwable e2) {
                e2.printStackTrace();
            }
            this.loaded = bitmap != null;
            return bitmap;
        }
    }
}
