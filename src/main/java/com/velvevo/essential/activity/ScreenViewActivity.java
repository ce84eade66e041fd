/*
 * Full-screen pager over the screenshot files passed in the "list" extra, opening at the "select"
 * index. ScreenPagerAdapter builds a ScreenshotFragment per page and records it in fragments by
 * index, so the page listener and the broadcast receiver can ask pages to retry decoding. The
 * receiver is registered only between onResume and onPause and handles ACTION_LOADED_SCREEN, which
 * AppDetailsFragment sends when a file finishes while it is paused. The left and right arrows move
 * one page at a time and are hidden at the ends.
 */
package com.velvevo.essential.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lge.assistant.BaseActivity;
import com.lge.assistant.R;

import java.util.ArrayList;

public class ScreenViewActivity extends BaseActivity
{
    private ArrayList<String> fileNames;
    private ViewPager pager;
    /**
     * Filled with one null per file in onCreate, so the adapter can set entries by page index; a
     * page that has not been built yet stays null.
     */
    private ArrayList<ScreenshotFragment> fragments;
    private final BroadcastReceiver screenReceiver;
    private ImageView leftArrow;
    private ImageView rightArrow;

    public ScreenViewActivity() {
        this.fragments = new ArrayList<ScreenshotFragment>();
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                if (!"com.velvevo.essential.activity.ACTION_LOADED_SCREEN".equals(intent.getAction())) {
                    return;
                }
                // A newly written file lets every recorded page retry; pages that already show an
                // image do nothing.
                for (final ScreenshotFragment fragment : ScreenViewActivity.this.fragments) {
                    fragment.loadBitmap();
                }
            }
        };
    }
    
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appclub_screenshot_viewer);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setActionBarTitle(R.string.appclub_app_name);

        this.fileNames = this.getIntent().getStringArrayListExtra("list");
        // An empty list closes the viewer at once.
        if (this.fileNames.isEmpty()) {
            this.finish();
            return;
        }
        for (int i = 0; i < this.fileNames.size(); ++i) {
            this.fragments.add(null);
        }
        final int selected = this.getIntent().getIntExtra("select", 0);
        this.leftArrow = (ImageView) findViewById(R.id.btn_toleft_viewer);
        this.rightArrow = (ImageView) findViewById(R.id.btn_toright_viewer);
        // Arrow state for the starting page: the first page hides left and the last page hides
        // right. A one-file list only hides left here and is completed further down.
        if (selected == 0) {
            this.leftArrow.setVisibility(View.INVISIBLE);
        } else if (selected == this.fileNames.size() - 1) {
            this.rightArrow.setVisibility(View.INVISIBLE);
        }
        (this.pager = (ViewPager) findViewById(R.id.pager_screenshot)).setAdapter(new ScreenPagerAdapter(this.getSupportFragmentManager()));
        this.pager.setCurrentItem(selected);
        this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public final void onPageSelected(final int position) {
                // A page that the adapter has not built yet has a null entry and is skipped.
                if (ScreenViewActivity.this.fragments.get(position) != null) {
                    ScreenViewActivity.this.fragments.get(position).loadBitmap();
                }
                if (position == 0) {
                    ScreenViewActivity.this.leftArrow.setVisibility(View.INVISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
                else if (position == ScreenViewActivity.this.pager.getAdapter().getCount() - 1) {
                    ScreenViewActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    ScreenViewActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public final void onPageScrollStateChanged(final int state) {
            }
        });
        // With a single file there is nowhere to move, so both arrows are hidden.
        if (this.fileNames.size() == 1) {
            this.leftArrow.setVisibility(View.INVISIBLE);
            this.rightArrow.setVisibility(View.INVISIBLE);
        }
        this.leftArrow.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                // The target index is clamped to the page range and the arrows are set for it:
                // from page 1, left gives page 0 and hides the left arrow.
                int item = ScreenViewActivity.this.pager.getCurrentItem() - 1;
                if (item <= 0) {
                    item = 0;
                    ScreenViewActivity.this.leftArrow.setVisibility(View.INVISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
                else if (item >= ScreenViewActivity.this.pager.getAdapter().getCount() - 1) {
                    item = ScreenViewActivity.this.pager.getAdapter().getCount() - 1;
                    ScreenViewActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    ScreenViewActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
                ScreenViewActivity.this.pager.setCurrentItem(item, true);
            }
        });
        this.rightArrow.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                // From page 3 of 5, right gives 4, which equals count - 1, so the right arrow is
                // hidden.
                int item = ScreenViewActivity.this.pager.getCurrentItem() + 1;
                if (item <= 0) {
                    item = 0;
                    ScreenViewActivity.this.leftArrow.setVisibility(View.INVISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
                else if (item >= ScreenViewActivity.this.pager.getAdapter().getCount() - 1) {
                    item = ScreenViewActivity.this.pager.getAdapter().getCount() - 1;
                    ScreenViewActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    ScreenViewActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    ScreenViewActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
                ScreenViewActivity.this.pager.setCurrentItem(item, true);
            }
        });
    }
    
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws; it is caught, so onPause is
            // safe to call in any state.
            this.unregisterReceiver(this.screenReceiver);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void onResume() {
        super.onResume();
        try {
            // The receiver only listens while the activity is in the foreground.
            this.registerReceiver(this.screenReceiver, new IntentFilter("com.velvevo.essential.activity.ACTION_LOADED_SCREEN"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * One page that decodes its file at full size and shows a spinner until the decode succeeds.
     */
    public static final class ScreenshotFragment extends Fragment
    {
        private boolean loaded;
        private String fileName;
        private View rootView;

        public static ScreenshotFragment newInstance(final String fileName) {
            final ScreenshotFragment screenshotFragment = new ScreenshotFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("fileName", fileName);
            screenshotFragment.setArguments(bundle);
            return screenshotFragment;
        }
        
        @Override
        public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
            this.rootView = layoutInflater.inflate(R.layout.appclub_full_screenshot_item, viewGroup, false);
            this.loaded = false;
            // fileName was already read in onCreate, which runs before onCreateView.
            this.loadBitmap();
            return this.rootView;
        }
        
        @Override
        public final void onCreate(final Bundle bundle) {
            super.onCreate(bundle);
            this.fileName = this.getArguments().getString("fileName");
        }
        
        public final void loadBitmap() {
            // Does nothing before the view exists or after a successful decode, so repeated calls
            // from the receiver are cheap.
            if (!this.loaded && this.rootView != null) {
                try {
                    final Bitmap bitmap = BitmapFactory.decodeFile(this.fileName);
                    ((ImageView)this.rootView.findViewById(R.id.img_full_screenshot_item)).setImageBitmap(bitmap);
                    if (bitmap != null) {
                        this.loaded = true;
                    }
                    else {
                        new StringBuilder("not loaded! ").append(this.fileName);
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                if (!this.loaded) {
                    this.rootView.findViewById(R.id.img_full_screenshot_item).setVisibility(View.INVISIBLE);
                    this.rootView.findViewById(R.id.progress_waitimage).setVisibility(View.VISIBLE);
                }
                else {
                    this.rootView.findViewById(R.id.img_full_screenshot_item).setVisibility(View.VISIBLE);
                    this.rootView.findViewById(R.id.progress_waitimage).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    final class ScreenPagerAdapter extends FragmentPagerAdapter
    {
        public ScreenPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        
        @Override
        public final Fragment getItem(final int index) {
            final ScreenshotFragment fragment = ScreenshotFragment.newInstance(ScreenViewActivity.this.fileNames.get(index));
            ScreenViewActivity.this.fragments.set(index, fragment);
            fragment.loadBitmap();
            return fragment;
        }
        
        @Override
        public final int getCount() {
            return ScreenViewActivity.this.fileNames.size();
        }
    }
}
