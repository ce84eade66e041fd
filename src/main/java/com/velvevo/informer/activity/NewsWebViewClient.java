/*
 * Handles link clicks, load events and scale changes for one article WebView. It reports load
 * start and finish to a LoadStateListener, which drives the refresh indicator. On the first
 * WebView it sees, it sets the device user agent. Store links go to a store app, app links start
 * StartupActivity once until redirectedToApp is cleared, and other foreign links open outside.
 * Failed loads retry this client's URL after three seconds.
 */
package com.velvevo.informer.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lge.assistant.R;
import com.velvevo.essential.activity.StartupActivity;
import com.velvevo.informer.net.NetworkHelper;

public final class NewsWebViewClient extends WebViewClient {
    private final Context context;
    /**
     * NaN until the first scale change; then holds the scale the page had before that change.
     */
    private float scale = Float.NaN;
    WebView webView;
    private final String url;
    /**
     * Set after an app link starts StartupActivity and cleared by NewsPageFragment.onResume, so
     * repeated redirects do not start it twice.
     */
    boolean redirectedToApp;

    public interface LoadStateListener {
        void onPageLoadFinished();

        void onPageLoadStarted();
    }

    LoadStateListener listener;

    NewsWebViewClient(Context context, String url, WebView webView) {
        this.context = context;
        this.url = url;
        setWebView(webView);
    }

    final void setWebView(WebView webView) {
        // Only the first non-null WebView is kept and configured; later calls do nothing.
        if (this.webView == null && webView != null) {
            this.webView = webView;
            this.webView.getSettings().setUserAgentString(NetworkHelper.buildDeviceInfo(this.context));
        }
    }

    // puts the page back to the scale recorded before the first zoom; nothing to do before one
    final void resetView(WebView webView) {
        if (webView != null && !Float.isNaN(this.scale) && webView.getScale() > 0) {
            // zoomBy takes a factor relative to the current scale: a recorded 1.0 at a current 2.5
            // gives zoomBy(0.4), back to 1.0.
            webView.zoomBy(this.scale / webView.getScale());
        }
    }

    public final void onPageFinished(WebView webView, String url) {
        new StringBuilder("onPageFinished url=").append(url).append(" mUrl=").append(this.url);
        if (this.listener != null) {
            this.listener.onPageLoadFinished();
        }
    }

    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // The listener is told first, so the refresh indicator starts even if setup below fails.
        if (this.listener != null) {
            this.listener.onPageLoadStarted();
        }
        try {
            setWebView(webView);
        } catch (Exception e) {
            new StringBuilder("no permission! ").append(e);
            Toast.makeText(this.context, R.string.no_permissions, Toast.LENGTH_SHORT).show();
            return;
        }
        // The cache mode is reset on every load, so a local file's no-cache setting does not carry
        // over to later network pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Local file pages load without cache and show the content fragment's loading overlay;
        // this needs the context to be InformerMainActivity.
        if (url.contains("file:///")) {
            new StringBuilder("url is local ").append(url).append("loading no cache");
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            ((InformerMainActivity) this.context).contentFragment.showLoading();
        }
    }

    public final void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {
        new StringBuilder("onReceivedError ").append(errorCode).append(" ").append(failingUrl).append(" ").append(description);
        // retry loading the original page after a delay
        webView.postDelayed(new Runnable() {
            public final void run() {
                // Reloads this client's own URL, not failingUrl. An error on the retry schedules
                // another, so retries repeat every three seconds while errors go on.
                webView.loadUrl(NewsWebViewClient.this.url);
            }
        }, 3000);
    }

    public final void onScaleChanged(WebView webView, float oldScale, float newScale) {
        super.onScaleChanged(webView, oldScale, newScale);
        new StringBuilder("onScaleChanged oldScale=").append(oldScale).append(" newScale=").append(newScale);
        // Only the first change is recorded, so resetView always goes back to the starting scale.
        if (Float.isNaN(this.scale)) {
            this.scale = oldScale;
        }
    }

    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            try {
                intent.setData(Uri.parse(url));
                this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setData(Uri.parse("http://play.google.com/store/apps/" + url.substring(url.indexOf("market://") + 9)));
                this.context.startActivity(intent);
            }
            return true;
        } else if (url.startsWith("appclub://")) {
            String target = url.substring(url.indexOf("appclub://") + 10);
            if (!this.redirectedToApp) {
                Intent appclubIntent;
                if (target.equals("appclub")) {
                    appclubIntent = new Intent(Intent.ACTION_MAIN);
                    appclubIntent.setComponent(new ComponentName(this.context, StartupActivity.class));
                } else {
                    appclubIntent = new Intent(this.context, StartupActivity.class);
                    appclubIntent.putExtra("open_detail", target);
                }
                this.context.startActivity(appclubIntent);
                this.redirectedToApp = true;
            }
            return true;
        } else {
            // Only this client's own URL and the fixed news host prefix load inside the WebView.
            // Every other link is handed to an outside app, and it still counts as handled when
            // none is found.
            if (TextUtils.equals(url, this.url) || url.startsWith("http://news.example/")) {
                return false;
            }
            try {
                this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
            return true;
        }
    }
}
