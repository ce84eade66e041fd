/*
 * Checks that the help-desk email activity loads its support form into its WebView and that the
 * progress container follows the page lifecycle: it is visible once loading starts and gone once
 * it finishes.
 */
package com.velvevo.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.lge.assistant.Emulated;
import com.lge.assistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpDeskEmailActivityTest {
    @Test
    public void progressShowsUntilTheFormPageFinishes() {
        Emulated.vendorDevice();
        HelpDeskEmailActivity activity = Robolectric.buildActivity(HelpDeskEmailActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.email_webview);
        ShadowWebView web = shadowOf(webView);
        View progress = activity.findViewById(R.id.progress_container);
        assertEquals("https://www.vendor.example/ru/support/message-customer-support", web.getLastLoadedUrl());
        // The shadow WebView does not run page callbacks on its own, so the test calls
        // onPageStarted and onPageFinished directly on the client the activity installed.
        web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertEquals(View.GONE, progress.getVisibility());
    }
}
