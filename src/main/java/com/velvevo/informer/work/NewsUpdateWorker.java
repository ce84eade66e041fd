/*
 * Loads the news list over HTTP and packs it into an intent for InformerMainActivity:
 * getNewsIntent parses the JSON array into NewsItem objects and, when called from the screen,
 * saves the list and clears the notification. doWork runs the same fetch in the background and
 * compares the fetched ids with the saved and read lists kept in NewsPreferences. For any fresh
 * item it posts a notification whose tap opens that same intent, then saves the list and refreshes
 * the badge. The saved list is what later runs treat as already seen.
 */
package com.velvevo.informer.work;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lge.assistant.MainActivity;
import com.lge.assistant.R;
import com.velvevo.informer.NewsItem;
import com.velvevo.informer.NewsPreferences;
import com.velvevo.informer.activity.InformerMainActivity;
import com.velvevo.informer.net.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the news list for the reader and, as the hourly background work, posts the news
 * notification for items that are neither saved nor read. The notification id is the drawable
 * R.drawable.informer_lg_logo2, the id InformerMainActivity cancels.
 */
public class NewsUpdateWorker extends Worker {

    private static final String NEWS_URL = "http://news.example/informer/news";
    private static final String CHANNEL_ID = "informer_channel";

    public NewsUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns an intent for InformerMainActivity with the fetched items in the "news" extra, or
     * with R.string.informer_no_connection in the "error" extra when the fetch fails. Without the
     * phone-state permission the User-Agent cannot be built and the SecurityException is thrown
     * to the caller.
     */
    public static Intent getNewsIntent(Context context, boolean fromScreen) throws Exception {
        NetworkHelper.buildDeviceInfo(context);
        final Intent intent = new Intent(context, InformerMainActivity.class);
        final NewsItem[] items;
        try {
            final String body = NetworkHelper.fetchString(NetworkHelper.createHttpClient(), NEWS_URL);
            // A null body, like an IOException or bad JSON below, yields an intent with only the
            // error extra and no news extra, which doWork checks before reading news.
            if (body == null) {
                intent.putExtra("error", R.string.informer_no_connection);
                return intent;
            }
            final JSONArray array = new JSONArray(body);
            // NewsItem joins the folder and the file name without a separator.
            final File dir = new File(context.getFilesDir(), "news");
            dir.mkdirs();
            final String path = dir.getAbsolutePath() + File.separator;
            // There is one NewsItem per array element, in array order; an empty array gives an
            // empty news extra, not an error.
            items = new NewsItem[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new NewsItem(path, array.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            intent.putExtra("error", R.string.informer_no_connection);
            return intent;
        }
        intent.putExtra("news", items);
        // Only the screen path saves here. The background path saves in doWork after comparing
        // with the old list, since saving first would make every fetched item look already seen.
        if (fromScreen) {
            NewsPreferences.getInstance(context).saveNewsList(items);
            cancelNotification(context);
        }
        return intent;
    }

    public static void cancelNotification(Context context) {
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(R.drawable.informer_lg_logo2);
        }
    }

    /**
     * Sends the unread count (saved list less read list) as the badge on the app's launcher icon;
     * the vendor's launcher takes it by broadcast.
     */
    public static void updateBadgeCount(Context context) {
        final NewsPreferences settings = NewsPreferences.getInstance(context);
        final Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", countUnread(settings.getNewsList(), settings.getReadList()));
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(badge);
    }

    /**
     * Counts the ids absent from readList, and a null ids list counts 0. Example: ids [5, 6, 7]
     * with readList [6] gives 2.
     */
    private static int countUnread(ArrayList<Integer> ids, ArrayList<Integer> readList) {
        int unread = 0;
        if (ids != null) {
            for (final Integer id : ids) {
                if (!readList.contains(id)) {
                    unread++;
                }
            }
        }
        return unread;
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final NewsPreferences settings = NewsPreferences.getInstance(context);
        // With the autorun setting off, the run reports success without fetching anything.
        if (!settings.isAutorunOnBoot()) {
            return new Result.Success();
        }
        final Intent intent;
        try {
            intent = getNewsIntent(context, false);
        } catch (final Exception e) {
            e.printStackTrace();
            return new Result.Failure();
        }
        if (intent.hasExtra("error")) {
            return new Result.Failure();
        }
        // This is reached only without an error extra, so the news extra is present; it comes back
        // as Parcelable[], and each element is cast back to NewsItem.
        final Parcelable[] parcels = intent.getParcelableArrayExtra("news");
        final NewsItem[] items = new NewsItem[parcels.length];
        for (int i = 0; i < parcels.length; i++) {
            items[i] = (NewsItem) parcels[i];
        }

        // fresh: neither in the saved list nor read
        final ArrayList<Integer> savedList = settings.getNewsList();
        final ArrayList<Integer> readList = settings.getReadList();
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        final ArrayList<String> freshTitles = new ArrayList<String>();
        for (final NewsItem item : items) {
            // newsId is narrowed to int to match the Integer lists. A null saved list counts
            // nothing as saved, so every unread item is then fresh.
            final Integer id = (int) item.newsId;
            ids.add(id);
            if ((savedList == null || !savedList.contains(id)) && !readList.contains(id)) {
                freshTitles.add(item.title);
            }
        }
        if (freshTitles.isEmpty()) {
            return new Result.Success();
        }

        // The tap opens the reader with these news; from_notification goes to analytics there.
        intent.putStringArrayListExtra("from_notification", freshTitles);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setNumber counts every fetched item not yet read, not only the fresh ones. Fetched [5,
        // 6, 7], read [6] and saved [5] give one fresh title, 7, but a number of 2.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.informer_lg_logo2)
                .setContentTitle(context.getString(R.string.informer_app_name))
                .setContentText(TextUtils.join(", ", freshTitles))
                .setNumber(countUnread(ids, readList))
                .setAutoCancel(true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every run reuse one PendingIntent and
        // replace its extras with this run's news.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(R.drawable.informer_lg_logo2, builder.build());
        }
        // The list is saved after notifying, so the next run treats these ids as seen. The badge
        // is updated afterwards because it reads the list just saved.
        settings.saveNewsList(items);
        updateBadgeCount(context);
        return new Result.Success();
    }
}
