/*
 * Background job that fetches the app catalogue for each carrier code, stores it, and posts at
 * most one notification per run about updated or newly offered apps. doWork drives the flow: it
 * sets the HTTP user agent, merges the lists from AppApiClient, and hands the result to
 * StartupActivity and to createNotifications. It then saves the list and reports its size to
 * analytics. createNotifications compares the list with package versions kept in AppPreferences to
 * decide what to announce, and buildInfos turns the items into download descriptors for the
 * notification's intent. cancelNotifications clears both notification ids that createNotifications
 * may post.
 */
package com.velvevo.essential.work;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.analytics.HitBuilders;
import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;
import com.velvevo.essential.activity.StartupActivity;
import com.velvevo.essential.AppPreferences;
import com.velvevo.essential.apps.AppApiClient;
import com.velvevo.essential.apps.AppItem;
import com.velvevo.net.HttpUtil;
import com.velvevo.updater.ApkUtils;
import com.velvevo.updater.downloader.Info;

import java.util.ArrayList;
import java.util.HashMap;

public class AppUpdateWorker extends Worker {
    public AppUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Maps each item to an Info built from the app info the API returns for the item's id and
     * hash, with a target file named after the package, for example package "a.b" gives
     * ".../<downloadDir>/a.b.apk". An item whose lookup throws is skipped, so the result can be
     * shorter than the input, and it is empty for an empty input.
     */
    public static ArrayList<Info> buildInfos(ArrayList<AppItem> items) {
        ArrayList<Info> list = new ArrayList<>();
        // Built once before the loop, so every target file shares the same directory prefix ending
        // in "/".
        String storage = Environment.getExternalStorageDirectory() + "/" + ApkUtils.downloadDir + "/";
        AppApiClient client = new AppApiClient();
        for (AppItem item : items) {
            try {
                Info info = new Info(client.getAppInfo(item.getId(), item.getHash()), item.getPackageName(), storage + item.getPackageName() + ".apk", item.getSize(), item.getVersionCode());
                list.add(info);
            } catch (IllegalArgumentException | com.velvevo.net.ApiException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The notification ids are the layout resource ids that createNotifications passes to notify,
     * so cancelling them removes the update and new-app notifications.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(R.layout.appclub_notification_appupdates);
        notifManager.cancel(R.layout.appclub_notification_newapp);
    }

    private synchronized void createNotifications(final Context context, ArrayList<AppItem> list) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Earlier packages are kept as one ";"-separated string with each entry parsed by
        // PackageVersion; an empty or missing value leaves oldList null, which changes how every
        // item is classified below.
        String storedPackages = prefs.prefs.getString("list_packages", "");
        ArrayList<AppPreferences.PackageVersion> oldList;
        if (TextUtils.isEmpty(storedPackages)) {
            oldList = null;
        } else {
            oldList = new ArrayList<>();
            String[] entries = storedPackages.split(";");
            for (String entry : entries) {
                oldList.add(new AppPreferences.PackageVersion(entry));
            }
        }

        // The saved versions are read before saveVersions is called with the current list, so the
        // comparisons below see the state from before this run.
        HashMap<String, Integer> versions = prefs.getVersions();
        prefs.saveVersions(list);

        int appsUpdated = 0;
        ArrayList<String> updateAppsList = new ArrayList<>();
        ArrayList<String> updatePackageList = new ArrayList<>();
        ArrayList<String> newAppsList = new ArrayList<>();
        ArrayList<String> newPackageList = new ArrayList<>();
        // Index of the first item counted as new; it stays -1 when none is found and is only used
        // as a flag.
        int firstNewApp = -1;
        for (int i = 0; i < list.size(); i++) {
            AppItem item = list.get(i);
            boolean idAlreadySeen = false;
            // With a stored list, an item counts as an update only if its package was stored with
            // a version code no higher than the item's, checkInstall reports it installed with an
            // update available, and the saved version for it is missing or lower. Example: stored
            // 5, item 7, saved 6 counts; saved 7 does not.
            if (oldList != null && !oldList.isEmpty()) {
                for (AppPreferences.PackageVersion stored : oldList) {
                    if (TextUtils.equals(stored.packageName, item.getPackageName())) {
                        idAlreadySeen = true;
                        if (stored.versionCode <= item.getVersionCode()) {
                            StartupActivity.InstallCheck check = StartupActivity.checkInstall(context, item.getPackageName(), item.getVersionCode());
                            if (check.installed && check.updateAvailable) {

                                Integer installedAppVersion = versions.get(item.getPackageName());
                                if (installedAppVersion == null || installedAppVersion < item.getVersionCode()) {
                                    appsUpdated++;
                                    updateAppsList.add(item.getAppName());
                                    updatePackageList.add(item.getPackageName());
                                }

                            }
                        }
                    }
                }
            } else {
                // Without a stored list the earlier-seen test is skipped, and every installed app
                // with an update available is checked against the saved versions only.
                StartupActivity.InstallCheck check = StartupActivity.checkInstall(context, item.getPackageName(), item.getVersionCode());
                if (check.installed && check.updateAvailable) {

                    Integer installedAppVersion = versions.get(item.getPackageName());
                    if (installedAppVersion == null || installedAppVersion < item.getVersionCode()) {
                        appsUpdated++;
                        updateAppsList.add(item.getAppName());
                        updatePackageList.add(item.getPackageName());
                    }

                }
            }
            // A package absent from the stored list, or every package when there is none, is new
            // only if it is not installed.
            if (!idAlreadySeen) {
                StartupActivity.InstallCheck check = StartupActivity.checkInstall(context, item.getPackageName(), item.getVersionCode());
                if (!check.installed) {
                    if (firstNewApp < 0) {
                        firstNewApp = i;
                    }
                    newAppsList.add(item.getAppName());
                    newPackageList.add(item.getPackageName());
                }
            }
        }


        new StringBuilder("createNotifications newPackages=").append(firstNewApp >= 0);

        // Nothing to announce, so no intent is built and the API lookups in buildInfos are
        // avoided.
        if (firstNewApp < 0 && appsUpdated == 0) {
            return;
        }
        // The intent carries the full item list and download infos for all items, not only the
        // announced ones.
        Intent intent = new Intent(context, StartupActivity.class);
        intent.putParcelableArrayListExtra("items", list);
        intent.putParcelableArrayListExtra("items_info", buildInfos(list));
        if (appsUpdated > 0) {
            intent.putStringArrayListExtra("update", updatePackageList);
            // With exactly one package, this extra names it so its detail can be opened directly.
            if (updatePackageList.size() == 1) {
                intent.putExtra("open_detail", updatePackageList.get(0));
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent already held
            // by the system takes these new extras instead of keeping the old ones.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            StringBuilder sb = new StringBuilder();
            for (String appName : updateAppsList) {
                sb.append(appName).append(";\n");
            }
            // Each counted update also added a name, so appsUpdated > 0 guarantees a trailing
            // ";\n" to cut, for example "A;\nB;\n" becomes "A;\nB".
            sb.delete(sb.length() - 2, sb.length());

            // The title is formatted with the number of updated apps.
            String title = context.getString(R.string.appclub_updates_apps, appsUpdated);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "appclub_channel")
                    .setSmallIcon(R.drawable.appclub_white)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.appclub_click_view));
            builder.setContentIntent(pendingIntent);

            Notification n = builder.setTicker(title).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(sb.toString())).build();
            // Reusing the same id means a later run replaces this notification instead of adding
            // another.
            notifManager.notify(R.layout.appclub_notification_appupdates, n);

            LGAssistantApplication.getTracker()
                    .send(new HitBuilders.EventBuilder().setCategory("AppClub")
                            .setAction("update app notification shown ")
                            .setLabel(updatePackageList.toString())
                            .build());
        }
        // The new-app notification is posted only when no update notification was, so a run shows
        // at most one of the two.
        if (firstNewApp >= 0 && appsUpdated <= 0) {
            // A separate intent that carries the "newapps" extra in place of "update".
            Intent newAppsIntent = new Intent(context, StartupActivity.class);
            newAppsIntent.putParcelableArrayListExtra("items", list);
            newAppsIntent.putParcelableArrayListExtra("items_info", buildInfos(list));
            newAppsIntent.putStringArrayListExtra("newapps", newPackageList);
            if (newPackageList.size() == 1) {
                newAppsIntent.putExtra("open_detail", newPackageList.get(0));
            }
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, newAppsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            StringBuilder sb = new StringBuilder();
            for (String appName : newAppsList) {
                sb.append(appName).append(";\n");
            }
            // firstNewApp >= 0 means at least one name was added, so there is always a trailing ";\n"
            // to remove.
            sb.delete(sb.length() - 2, sb.length());

            String title = context.getString(R.string.appclub_new_apps);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "appclub_channel")
                    .setSmallIcon(R.drawable.appclub_white)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.appclub_click_view));
            builder.setContentIntent(pendingIntent);

            Notification n = builder.setTicker(title).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(sb.toString())).build();
            notifManager.notify(R.layout.appclub_notification_newapp, n);

            LGAssistantApplication.getTracker()
                    .send(new HitBuilders.EventBuilder().setCategory("AppClub")
                            .setAction("new app notification shown")
                            .setLabel(newPackageList.toString())
                            .build());
        }
    }

    /**
     * When notifications are disabled, this returns Success without fetching anything. Otherwise
     * it fails if the user agent cannot be set or if any carrier query throws; a query that throws
     * also drops the lists already gathered for other carrier codes.
     */
    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        AppPreferences prefs = AppPreferences.getInstance(context);
        if (prefs.isNotificationsEnabled()) {
            new StringBuilder("starting appclub update work. id is ").append(getId());
            try {
                // The user agent is set before any AppApiClient request in this run.
                HttpUtil.setUserAgent(StartupActivity.getUserAgent(context));
            } catch (Exception ex) {
                new StringBuilder("no permissions! ").append(ex);
                return new Result.Failure();
            }
            AppApiClient client = new AppApiClient();
            StartupActivity.CarrierCode[] carrierCodes = StartupActivity.getCarrierCodes();
            ArrayList<AppItem> list = new ArrayList<>();
            // Lists for every carrier code are appended into one list, so an app returned for two
            // codes appears twice.
            for (StartupActivity.CarrierCode mccMnc : carrierCodes) {
                try {
                    ArrayList<AppItem> appList = client.getAppList(mccMnc.mcc, mccMnc.mnc);
                    // An empty answer is not treated as an error: it is reported to analytics with
                    // the model, API level, carrier codes and build fingerprint, and the loop goes
                    // on.
                    if (!appList.isEmpty()) {
                        list.addAll(appList);
                    } else {
                        String deviceInfo = LGAssistantApplication.getModel()+
                                " api="+Build.VERSION.SDK_INT+
                                " mcc="+mccMnc.mcc+
                                " mnc="+mccMnc.mnc+
                                " fingerprint" + Build.FINGERPRINT;
                        LGAssistantApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("AppClub")
                                .setAction("no data")
                                .setLabel(" empty list "+deviceInfo)
                                .build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new Result.Failure();
                }
            }
            // Order here: StartupActivity gets the list first, then createNotifications reads the
            // stored package entries, and only afterwards is saveAppList called with this list.
            StartupActivity.updateAppList(context, list);
            createNotifications(context, list);
            AppPreferences.getInstance(context).saveAppList(list);

            LGAssistantApplication.getTracker()
                    .send(new HitBuilders.EventBuilder().setCategory("AppClub")
                            .setAction("list of apps received")
                            .setLabel(Integer.toString(list.size()))
                            .build());
        }
        // Also reached when notifications are disabled.
        return new Result.Success();

    }

}
