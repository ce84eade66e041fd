/*
 * Lets the holder of the layout decide when pull-to-refresh may start: canChildScrollUp asks the
 * registered callback, and a true answer keeps the gesture as a scroll of the content instead of a
 * refresh.
 */
package com.velvevo.informer.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A swipe-refresh layout whose "can the content scroll up" question is answered by a callback,
 * because the WebView it holds sits deep inside the pager rather than as its direct child.
 */
public class WebViewSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canChildScrollUp();
    }

    private CanChildScrollUpCallback canChildScrollUpCallback;

    public WebViewSwipeRefreshLayout(Context context) {
        super(context);
    }

    public WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier callback; passing null restores the layout's own check.
     */
    public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        canChildScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        // Without a callback the layout's own check applies.
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
