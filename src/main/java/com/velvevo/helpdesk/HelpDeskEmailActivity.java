/*
 * Shows a fixed customer-support web page in a WebView, with a progress overlay covering it while
 * any page loads.
 */
package com.velvevo.helpdesk;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lge.assistant.R;

public class HelpDeskEmailActivity extends AppCompatActivity {

	private RelativeLayout	progressContainer;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpdesk_email);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getDelegate().getSupportActionBar().setTitle(R.string.helpdesk_app_name);

		progressContainer = (RelativeLayout) findViewById(R.id.progress_container);
		// Made visible before loadUrl, so the overlay stays until the first onPageFinished.
		progressContainer.setVisibility(View.VISIBLE);

		WebView webView = (WebView) findViewById(R.id.email_webview);

		// JavaScript, file and content access are on, and LOAD_NO_CACHE makes every load go to the
		// network rather than the cache.
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new ProgressWebViewClient());
		webView.loadUrl("https://www.vendor.example/ru/support/message-customer-support");
	}

	/**
	 * Toggles the overlay for each page load, so redirects and links followed inside the WebView
	 * show it again until they finish.
	 */
	final class ProgressWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressContainer.setVisibility(View.GONE);
		}
	}
}
