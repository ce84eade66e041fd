/*
 * onTouchEvent feeds touches to a ScaleGestureDetector only while the view is active, but always
 * passes them on to the WebView, so scrolling and zooming still work. onScale multiplies each
 * pinch factor into zoom, clamps it at 1, and calls the listener only when the state crosses
 * between zoomed in and not.
 */
package com.velvevo.informer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

/**
 * A WebView that tells its listener when a pinch zooms the page in beyond the starting scale and
 * when it is back out. Only the active view (the shown page) reports.
 */
public class TouchWebView extends WebView {

    public interface OnZoomListener {
        void onZoomChanged(boolean zoomedIn);
    }

    private boolean active = true;
    private OnZoomListener zoomListener;
    // Product of the pinch factors, relative to the starting scale; it never goes below 1 because
    // the page cannot be zoomed out beyond its starting scale.
    private float zoom = 1.0f;
    private boolean zoomedIn;

    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Example: factors 1.5 then 0.5 give 1.5, reported as zoomed in, then max(1,
                    // 0.75) = 1, reported as zoomed out.
                    zoom = Math.max(1.0f, zoom * detector.getScaleFactor());
                    final boolean in = zoom > 1.0f;
                    if (in != zoomedIn) {
                        zoomedIn = in;
                        if (zoomListener != null) {
                            zoomListener.onZoomChanged(in);
                        }
                    }
                    return true;
                }
            });

    public TouchWebView(Context context) {
        super(context);
    }

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While inactive, pinches are not tracked and zoom keeps its last value, so tracking resumes
     * from there.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (active) {
            scaleDetector.onTouchEvent(event);
        }
        // The detector's result is ignored; the WebView's own handling decides the return value.
        return super.onTouchEvent(event);
    }
}
