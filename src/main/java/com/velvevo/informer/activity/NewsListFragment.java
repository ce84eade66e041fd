/*
 * Shows the news items as a selectable list and keeps it in step with the article pager. The
 * adapter reads items and read flags through NewsDataSource on every call and never copies them,
 * so the list shows whatever arrays the activity holds at that moment. A tap stores selectedIndex,
 * moves the activity's content pager to that page and repaints the rows. The pager in turn writes
 * selectedIndex, and checks resumed before it touches listView. onCreateView must run before
 * refreshAdapter, because refreshAdapter posts to listView.
 */
package com.velvevo.informer.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.assistant.R;
import com.velvevo.informer.NewsItem;
import com.velvevo.informer.work.NewsUpdateWorker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class NewsListFragment extends Fragment {
    /**
     * One formatter is shared by every instance: a two-digit day, the short month name in the
     * default locale and a four-digit year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    NewsListAdapter adapter;
    /**
     * The host activity, held as its NewsDataSource; it is set at the end of onCreateView and read
     * by every adapter call.
     */
    private NewsDataSource activity;
    private LayoutInflater inflater;
    ListView listView;
    boolean resumed;
    /**
     * Position of the highlighted row; it starts at 0 and is also written by NewsPagerFragment
     * when a page is selected.
     */
    int selectedIndex;

    /**
     * Holds no data of its own: each call asks the activity for the current arrays, so a new item
     * array shows after the list is next laid out or invalidated.
     */
    final class NewsListAdapter extends BaseAdapter {

        final class ItemViewHolder {
            public final TextView dateView;
            public final TextView titleView;

            public ItemViewHolder(TextView titleView, TextView dateView) {
                this.titleView = titleView;
                this.dateView = dateView;
            }
        }

        private NewsListAdapter() {
        }

        /**
         * A null item array counts as an empty list, so the other methods are only called with
         * valid indexes.
         */
        public final int getCount() {
            NewsItem[] newsItems = NewsListFragment.this.activity.getNewsItems();
            return newsItems != null ? newsItems.length : 0;
        }

        public final Object getItem(int i) {
            NewsItem[] newsItems = NewsListFragment.this.activity.getNewsItems();
            return newsItems != null ? newsItems[i] : null;
        }

        /**
         * Row ids come from NewsItem.hashCode(), so equal items give equal ids.
         */
        public final long getItemId(int i) {
            NewsItem[] newsItems = NewsListFragment.this.activity.getNewsItems();
            return newsItems != null ? newsItems[i].hashCode() : 0;
        }

        /**
         * A new row view is inflated only when no recycled one is given. Its two TextViews are
         * kept in the tag, so recycled rows skip the findViewById lookups.
         */
        public final View getView(int i, View view, ViewGroup viewGroup) {
            ItemViewHolder itemViewHolder;
            if (view == null) {
                view = NewsListFragment.this.inflater.inflate(R.layout.list_item, viewGroup, false);
                itemViewHolder = new ItemViewHolder((TextView) view.findViewById(R.id.txt_title_item), (TextView) view.findViewById(R.id.txt_date_item));
                view.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) view.getTag();
            }
            // Reads the item and, below, the read flag at the same index, so the flag array must
            // be at least as long as the item array.
            NewsItem newsItem = NewsListFragment.this.activity.getNewsItems()[i];
            // Calendar only supplies a Date object here; setTime replaces its current time with
            // the item's date in milliseconds.
            Date time = Calendar.getInstance().getTime();
            time.setTime(newsItem.date);
            itemViewHolder.titleView.setText(newsItem.title);
            itemViewHolder.dateView.setText(NewsListFragment.dateFormat.format(time));
            // unread items are shown in bold
            itemViewHolder.titleView.setTypeface(NewsListFragment.this.activity.getReadFlags()[i] ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            // The selected row gets the dark gray background and every other row the light gray;
            // recycled views are always repainted, so no stale highlight is left.
            view.setBackgroundColor(i == NewsListFragment.this.selectedIndex ? NewsListFragment.this.getActivity().getResources().getColor(R.color.app_dark_gray) : NewsListFragment.this.getActivity().getResources().getColor(R.color.app_light_gray));
            return view;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter's getView, which inflates rows with it.
        this.inflater = layoutInflater;
        View rootView = layoutInflater.inflate(R.layout.news_list_fragment, null);
        this.listView = (ListView) rootView.findViewById(R.id.news_listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // selectedIndex is stored before invalidateViews below, so the repaint moves the
                // highlight to the tapped row.
                NewsListFragment.this.selectedIndex = i;
                // Refreshes the badge count, passing the application context.
                NewsUpdateWorker.updateBadgeCount(NewsListFragment.this.getActivity().getApplicationContext());
                ((InformerMainActivity) NewsListFragment.this.getActivity()).contentFragment.selectPage(i);
                InformerMainActivity informerMainActivity = (InformerMainActivity) NewsListFragment.this.getActivity();
                // The drawer is closed only when the activity has a drawerLayout.
                if (informerMainActivity.drawerLayout != null) {
                    informerMainActivity.drawerLayout.closeDrawer(Gravity.START);
                }
                NewsListFragment.this.listView.invalidateViews();
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Returning false leaves the long press unhandled.
                return false;
            }
        });
        this.activity = (InformerMainActivity) getActivity();
        return rootView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // NewsPagerFragment checks this flag before it changes the list.
        this.resumed = false;
    }

    /**
     * The work is posted to the ListView, so it runs on the UI thread after the current message.
     * It builds a new adapter and scrolls back to selectedIndex. Nothing happens once the fragment
     * is detached.
     */
    public final void refreshAdapter() {
        if (!this.isDetached()) {
            this.listView.post(new Runnable() {
                public final void run() {
                    NewsListFragment.this.adapter = new NewsListAdapter();
                    NewsListFragment.this.listView.setAdapter(NewsListFragment.this.adapter);
                    NewsListFragment.this.listView.setSelection(NewsListFragment.this.selectedIndex);
                }
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The adapter is rebuilt first and resumed is set after it, so a pager update that checks
        // the flag finds an adapter in place.
        refreshAdapter();
        this.resumed = true;
    }
}
