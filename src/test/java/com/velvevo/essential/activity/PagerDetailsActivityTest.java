/*
 * Robolectric tests for the app details pager and the screenshot viewer, run against the local
 * test servers with the catalogue loaded into the app registry before each test. They check that
 * screenshots download into the cache and open the viewer at the tapped one, and that swipes move
 * between apps in registry order. They also cover a screenshot arriving while the viewer is on
 * top, apps dropped from a refreshed list, the up arrow on each screen, and Install downloading
 * the package and starting the installer.
 */
package com.velvevo.essential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.assistant.Emulated;
import com.lge.assistant.R;
import com.velvevo.essential.apps.AppApiClient;
import com.velvevo.essential.apps.AppItem;
import com.velvevo.helpdesk.HelpDeskActivity;
import com.velvevo.updater.downloader.AppDownloadingService;
import com.velvevo.updater.service.LoadService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PagerDetailsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Emulated.vendorDevice();
        // The servers start before the catalogue is fetched below; tearDown stops them after every
        // test.
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        // a file that is not an image decodes to nothing, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The fetched list goes into the registry from which the details screen builds its pages.
        StartupActivity.updateAppList(app, new AppApiClient().getAppList("250", "01"));
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    private ActivityController<PagerDetailsActivity> open(String packageName) {
        // setup() creates, starts and resumes the activity with the package to show first.
        return Robolectric.buildActivity(PagerDetailsActivity.class,
                new Intent(app, PagerDetailsActivity.class).putExtra("package", packageName)).setup();
    }

    private static AppDetailsFragment page(PagerDetailsActivity activity, String packageName) {
        // Only pages the ViewPager has made are in the fragment manager, so this returns null for
        // the others; it assumes every fragment there is a details page.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (packageName.equals(((AppDetailsFragment) fragment).packageName)) {
                return (AppDetailsFragment) fragment;
            }
        }
        return null;
    }

    private static ImageView screen(View page, int index) {
        // Each child of layout_screens wraps one screenshot, with its ImageView as the first
        // child.
        return (ImageView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.layout_screens)).getChildAt(index)).getChildAt(0);
    }

    private static boolean shown(ImageView image) {
        // A placeholder or a file that failed to decode does not count: the drawable must be a
        // BitmapDrawable that holds a bitmap.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void screenshotsLoadAndOpenTheViewer() throws Exception {
        // LoadService is made bindable so the page's screenshot downloads can go through it.
        Emulated.bindable(LoadService.class);
        PagerDetailsActivity activity = open("com.example.notes").get();
        View page = page(activity, "com.example.notes").getView();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("Notes", ((TextView) page.findViewById(R.id.txt_app_name_detail_np)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_recommended_details_np).getVisibility());
        // Screenshots arrive in the background, so the looper is driven until both show.
        Emulated.waitFor(() -> shown(screen(page, 0)) && shown(screen(page, 1)));
        File dir = new File(activity.getCacheDir(), "appclub");
        // Both files are saved under the cache's appclub folder, named after the package and the
        // index, with 270 bytes each.
        assertEquals(270, new File(dir, "com.example.notes_0.png").length());
        assertEquals(270, new File(dir, "com.example.notes_1.png").length());
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar_details1).getVisibility());

        screen(page, 1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer opens at index 1, the screenshot that was tapped.
        assertEquals(1, viewer.getIntExtra("select", -1));
        ScreenViewActivity screens = Robolectric.buildActivity(ScreenViewActivity.class, viewer).setup().get();
        View left = screens.findViewById(R.id.btn_toleft_viewer);
        View right = screens.findViewById(R.id.btn_toright_viewer);
        // On the last of two screenshots the right arrow is hidden; a left click moves to 0, which
        // hides left and shows right.
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        assertEquals(0, ((ViewPager) screens.findViewById(R.id.pager_screenshot)).getCurrentItem());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void appWithoutScreenshotsHidesTheProgressAndASwipeShowsTheNextApp() throws Exception {
        // Weather is installed at 201, so its button later reads Open rather than Install.
        Emulated.install("com.example.weather", 201);
        // the list as a notification's tap hands it over, through a parcel
        Parcel parcel = Parcel.obtain();
        // The list passes through writeTypedList and createTypedArrayList, so AppItem's Parcelable
        // round trip is exercised before the list reaches the registry.
        parcel.writeTypedList(new AppApiClient().getAppList("250", "01"));
        // The position is reset so reading starts at the first item written.
        parcel.setDataPosition(0);
        StartupActivity.updateAppList(app, parcel.createTypedArrayList(AppItem.CREATOR));
        // the pages follow the registry's order: backup, radio, weather, notes
        PagerDetailsActivity activity = open("com.example.backup").get();
        ViewPager pager = activity.findViewById(R.id.pager_details);
        // over Backup's name and version, above its screenshot strip (which can still scroll)
        Emulated.drag(pager, 250, 40, 50, 40);
        Emulated.frames(pager, 1000);
        // The drag over the header turns the page from backup (0) to radio (1).
        assertEquals(1, pager.getCurrentItem());
        View page = page(activity, "com.example.radio").getView();
        assertTrue(Emulated.onScreen(page));
        // Radio has no screenshots, so both of its progress bars end hidden.
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar_details1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar_details2).getVisibility());

        // The install button belongs to the activity, so its text follows the current page.
        TextView button = activity.findViewById(R.id.btn_install_details);
        assertEquals("Install", button.getText().toString());
        // over the strip: the strip takes the swipe while it can still scroll, to its end; the next one turns the page
        View strip = page.findViewById(R.id.scroll_description);
        assertTrue(strip.canScrollHorizontally(1));
        Emulated.drag(pager, 300, 200, 50, 200);
        Emulated.frames(pager, 1000);
        assertFalse(strip.canScrollHorizontally(1));
        // The first drag over the strip scrolls it to its end and leaves the page at 1.
        assertEquals(1, pager.getCurrentItem());
        Emulated.drag(pager, 300, 200, 50, 200);
        Emulated.frames(pager, 1000);
        // The second drag finds the strip at its end and turns the page to 2.
        assertEquals(2, pager.getCurrentItem());
        assertFalse(Emulated.onScreen(page));
        assertTrue(Emulated.onScreen(page(activity, "com.example.weather").getView()));
        assertEquals("Open", button.getText().toString());
    }

    @Test
    public void aScreenLoadedBehindTheViewerShowsInIt() throws Exception {
        ActivityController<PagerDetailsActivity> details = open("com.example.notes");
        AppDetailsFragment page = page(details.get(), "com.example.notes");
        // Pausing keeps the details page and its listener alive while the viewer is on top.
        details.pause();
        Intent intent = new Intent(app, ScreenViewActivity.class);
        // The viewer gets the same file paths the page saves its screenshots to.
        intent.putStringArrayListExtra("list", new ArrayList<>(page.screenshots.files));
        ScreenViewActivity viewer = Robolectric.buildActivity(ScreenViewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.progress_waitimage).getVisibility());

        File file = new File(page.screenshots.files.get(0));
        // A real 4x4 PNG is written to the first path, then the page's listener is told that this
        // file has loaded.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        page.listener.onScreenLoaded(file.getPath());
        // Idle lets the viewer handle the notice on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_full_screenshot_item).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.progress_waitimage).getVisibility());
        // back on the details, the screen that came in meanwhile shows there too
        details.resume();
        assertTrue(shown(screen(page.getView(), 0)));
    }

    @Test
    public void appsGoneFromTheRegistryCrashNoPage() throws Exception {
        // pages backup, radio, weather, notes: the first two are made at once
        ActivityController<PagerDetailsActivity> details = open("com.example.backup");
        // the background check refreshes the list while the details wait behind another screen
        details.pause();
        // A different list replaces the registry while the details are paused.
        StartupActivity.updateAppList(app, new AppApiClient().getAppList("250", "02"));
        details.resume();
        // Pages already made keep their data, so resuming alone does not close the screen.
        assertFalse(details.get().isFinishing());
        // the page made now, for weather, finds its app gone: the details close
        ((ViewPager) details.get().findViewById(R.id.pager_details)).setCurrentItem(1);
        assertTrue(details.get().isFinishing());
    }

    @Test
    public void upArrowClosesTheDetailsTheCatalogueTheHelplineAndAnAboutScreen() {
        for (Class<? extends Activity> screen : Arrays.asList(PagerDetailsActivity.class, StartupActivity.class,
                HelpDeskActivity.class, AboutActivity.class)) {
            // Every screen gets the radio package extra, which the details screen needs to open a
            // page.
            Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("package", "com.example.radio")).setup().get();
            assertFalse(activity.isFinishing());
            // Clicking android.R.id.home, the up arrow, must finish each of the four screens.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void installButtonDownloadsThroughTheServiceAndStartsTheInstaller() throws Exception {
        PagerDetailsActivity activity = open("com.example.weather").get();
        View button = activity.findViewById(R.id.btn_install_details);
        // While installing from unknown sources is not allowed, the first click opens security
        // settings and does not download.
        button.performClick();
        // The settings intent is started on the application, so it is read from the application's
        // shadow.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // Stats are registered for external storage and /data/data, so free-space queries on both
        // paths return these figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats("/data/data", 1000, 1000, 1000);
        // a device whose DownloadManager takes no requests: the service downloads by itself
        shadowOf(app).setSystemService(Context.DOWNLOAD_SERVICE, null);
        // The downloading service is made bindable so the click can reach it.
        Emulated.bindable(AppDownloadingService.class);
        View page = page(activity, "com.example.weather").getView();
        button.performClick();
        // the download runs at once; until it ends the button is off (its progress may end first)
        assertFalse(button.isEnabled());

        // The looper is driven until the application has started the installer.
        Emulated.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/com.example.weather.apk");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The APK is handed over as a content URI of the app's provider: the root path followed by
        // the file's absolute path.
        assertEquals("content://com.lge.assistant.provider/root" + apk.getAbsolutePath(), installer.getData().toString());
        // The saved file holds 622 bytes.
        assertEquals(622, apk.length());
        Emulated.waitFor(() -> button.isEnabled());
        // Once the button is enabled again, the progress layout is gone.
        assertEquals(View.GONE, page.findViewById(R.id.layout_app_progress).getVisibility());
    }
}
