package com.lge.assistant;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.velvevo.essential.activity.StartupActivity;

import java.util.Locale;

/**
 * Класс приложения.<br>
 * Содержит в себе операции, которые однократно выполняются при старте приложения.<br>
 * Также, все или почти все методы этого класса являются <code>static</code>.
 */
public class LGAssistantApplication extends Application {

    /**
     * Set only in onCreate. getTracker, createFeedbackIntent and getVersionInfo read it, so they
     * must not run before the application's onCreate.
     */
    private static LGAssistantApplication instance;
    /**
     * Built on the first getTracker call and reused for the life of the process.
     */
    private static Tracker tracker;

    /**
     * Called only on API 26 and later, where NotificationChannel exists. Notifications must name
     * the same id string for the channel to apply.
     */
    private void createChannel(
            CharSequence name,
            String id
    ) {
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Проверяет, можно ли отображать сервисы (Helpdesk, Informer)
     * в зависимости от ограничений устройства.
     * Сервисы можно отобразить если:
     * - ограничения {@link StartupActivity} сняты или не действуют
     * - есть телефонный модуль
     * - не включен режим полета, либо ограничения не действуют
     * @return true если сервис можно отображать, иначе false
     */
    public static boolean isServiceAllowed(final Context context) {

        // With no restriction in force, only the dialer check decides. Airplane mode blocks only
        // while isRestricted is true. A missing setting reads as 0, which counts as off.
        return (
                (StartupActivity.isRestrictionLifted() || !StartupActivity.isRestricted(context)) &&
                    hasDialer(context) &&
                    (Settings.System.getInt(context.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ||
                    !StartupActivity.isRestricted(context)));
    }

    /**
     * Проверяет производителя девайса, на котором запущено приложение.<br>
     * Кроме стандартных свойств устройства в системе,
     * дополнительно проверяется {@link Build#DEVICE} на эмулятор ("generic").
     * @return <code>true</code>, если приложение запущено на устройствах LG или на эмуляторе.<br>
     *     <code>false</code> - для остальных
     */
    public static boolean isLgDevice() {
        // Brands are compared whole and without case, so "LGE" and "lg" match but a brand merely
        // containing "lg" does not.
        boolean isLg =
                Build.BRAND.equalsIgnoreCase("lge")
                || Build.MANUFACTURER.equalsIgnoreCase("lge")
                || Build.BRAND.equalsIgnoreCase("lg")
                || Build.MANUFACTURER.equalsIgnoreCase("lg");

        if (!isLg) {
            // Only an exact, case-sensitive "generic" device name passes as an emulator.
            isLg = Build.DEVICE.equals("generic");
        }
        return isLg;
    }

    /**
     * Проверяет наличие на устройстве возможности звонить
     * @param context --Контекст
     * @return true если звонилка или модуль телефонии существуют.
     */
    public static boolean hasDialer(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo packageInfo =
                    packageManager.getPackageInfo(
                            "com.android.phone",
                            PackageManager.GET_ACTIVITIES
                    );
            for (final ActivityInfo activityInfo : packageInfo.activities) {
                if (
                        ("com.android.phone.ShowDialpad".equals(activityInfo.name) ||
                        "com.android.phone.LGShowDialpad".equals(activityInfo.name))
                ) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        // Reached when the phone package is absent or has neither dialpad activity.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Возвращает значение {@link Build#MODEL}
     * @return Версия Build#MODEL
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Получает ссылку на {@link Tracker}<br>
     * Его нужно использовать для отписки аналитических событий в GA
     * @return Ссылка на {@link Tracker}
     */
    public static synchronized Tracker getTracker() {
        // The method is synchronized, so concurrent first calls still build only one instance.
        if (tracker == null) {
            final GoogleAnalytics analytics =
                    GoogleAnalytics.getInstance(instance);
            analytics.enableAutoActivityReports(instance);
            analytics.setDryRun(false);
            tracker = analytics.getTracker();
        }

        return tracker;
    }

    /**
     * Создает {@link Intent}<br>
     * для отправки интентом-выбором тела емейл-письма (обратная связь)
     * @return Созданный {@link Intent}
     */
    public static Intent createFeedbackIntent() {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A bare "mailto:" with ACTION_SENDTO offers only email apps. The recipient comes from
        // EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(
                Intent.EXTRA_EMAIL,
                new String[]{"feedback@app.example"});
        // Заголовок письма. Добавим к заданному в ресурсах базовому заголовку - название приложения
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                instance.getString(R.string.about_feedback_subject)
                        + " "
                        + instance.getString(R.string.app_name));
        // Текст письма: информация о версии приложения и устройстве.
        intent.putExtra(
                Intent.EXTRA_TEXT,
                getVersionInfo() + "      \t\n\n"
        );

        return intent;
    }

    /**
     * Создает {@link Intent}<br>
     * для открытия экшеном - <code>ACTION_VIEW</code><br>
     * страницы политики конфиденциальности
     * @return Созданный {@link Intent}
     */
    public static Intent createPrivacyPolicyIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.example/privacy/"));

        return intent;
    }

    /**
     * Builds a line such as "<version>; <build>; MODEL on Android=28". If the own-package lookup
     * fails, it returns "", and the feedback body is then only whitespace.
     */
    private static String getVersionInfo() {
        final PackageManager packageManager = instance.getPackageManager();
        String versionInfo = "";
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(
                    instance.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionInfo = String.format(
                    instance.getString(R.string.about_app_version),
                    packageInfo.versionName
            );
            versionInfo += "; " + String.format(
                    instance.getString(R.string.about_simple_build),
                    packageInfo.versionCode
            ) + ";";
            versionInfo += " " + Build.MODEL + " on Android=" + Build.VERSION.SDK_INT;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        return versionInfo;
    }

    /**
     * This check differs from isLgDevice. It matches "lg" anywhere in BRAND after lowercasing with
     * the default locale, and it has no emulator exception. On a mismatch it shows a toast and
     * returns false. Any exception or error during the check counts as a pass.
     */
    public final boolean checkLgDevice() {
        try {
            String brand = Build.BRAND;
            if (!brand.toLowerCase(Locale.getDefault()).contains("lg")) {
                Toast.makeText(
                        this,
                        "NOT LG device! " + LGAssistantApplication.this.getString(R.string.app_name),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return true;
    }

    @Override
    public void onCreate() {
        // Keeps whatever default handler is already installed. Only when it is an ExceptionReporter
        // is its formatter replaced, so crash text comes from CrashReportFormatter.
        Thread.UncaughtExceptionHandler exceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        if (exceptionHandler instanceof ExceptionReporter) {
            ExceptionReporter handler = (ExceptionReporter) exceptionHandler;
            handler.setExceptionParser(new CrashReportFormatter());
        }
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        super.onCreate();
        // Assigned after super.onCreate. The static helpers that need instance work from here on.
        instance = this;
        // Channels exist only on API 26 and later. Earlier versions skip creation entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(
                    getString(R.string.informer_channel_name),
                    "informer_channel"
            );

            createChannel(
                    getString(R.string.appclub_main_channel_name),
                    "appclub_channel"
            );
        }
    }
}
