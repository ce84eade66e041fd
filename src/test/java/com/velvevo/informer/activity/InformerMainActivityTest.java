/*
 * Drives the informer's main activity end to end under Robolectric. It covers the agreement gate
 * on first start, loading news into the menu list and the pager, marking pages read once they stay
 * shown, routing links from the page WebView, pull-to-refresh and back navigation, the mobile-data
 * prompt, the options menu with the background work it schedules, and pinch zoom locking the
 * pager. setUp gives every test a device, local servers, a network operator and a Wi-Fi
 * connection, and tearDown stops the servers. Most tests go through start() or loaded() and then
 * poll with waitFor, because the news is not yet there when setup() returns.
 */
package com.velvevo.informer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.google.android.gms.analytics.Tracker;
import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.Emulated;
import com.lge.assistant.R;
import com.velvevo.essential.activity.StartupActivity;
import com.velvevo.informer.NewsPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InformerMainActivityTest {
    /**
     * Tag of the unique background work the activity enqueues when it is destroyed; the menu test
     * looks the work up through Emulated.uniqueWork.
     */
    private static final String WORK = "the_most_specific_informer_tag_you_could_possibly_imagine";
    private Application app;

    @Before
    public void setUp() {
        Emulated.vendorDevice();
        Emulated.startServers();
        app = RuntimeEnvironment.getApplication();
        // A five-digit operator splits into mcc and mnc in NetworkHelper.buildDeviceInfo; the
        // reload test later swaps the operator and expects a different news list.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25001");
        // Wi-Fi by default, so loading starts without the mobile-data question; tests that need
        // another connection call network again before starting the activity.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        Emulated.stopServers();
    }

    /**
     * A negative type clears the active network entirely (null NetworkInfo), which is how the
     * no-connection test goes offline; any other value installs a connected network of that type.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls the condition up to 200 times, idling the main looper and sleeping 50 ms between
     * tries, so it gives up after roughly 10 seconds. The looper has to be idled because
     * Robolectric only runs posted main-thread work when told to. A condition still false at the
     * end fails the test, and a last idle runs anything posted as it turned true.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every start uses an ACTION_MAIN intent and runs the full create/start/resume sequence, so
     * the agreement check and the first load begin before the controller is returned.
     */
    private ActivityController<InformerMainActivity> start() {
        return Robolectric.buildActivity(InformerMainActivity.class,
                new Intent(app, InformerMainActivity.class).setAction(Intent.ACTION_MAIN)).setup();
    }

    /**
     * Accepting the agreement first skips the agreement screen, so the returned activity already
     * holds its news items and its pager pages.
     */
    private InformerMainActivity loaded() throws Exception {
        AssistantPrefs.setAgreementAccepted(app);
        final InformerMainActivity activity = start().get();
        waitFor(() -> activity.getNewsItems() != null);
        return activity;
    }

    /**
     * Reads the pager adapter's page list directly; only valid after news has loaded and for
     * positions below the item count.
     */
    private static NewsPagerFragment.NewsPageFragment page(InformerMainActivity activity, int position) {
        return activity.contentFragment.pagerAdapter.pages.get(position);
    }

    /**
     * Builds a fresh row view from the menu adapter and reads its title typeface, so the result
     * reflects the read state at call time: bold means the item is still unread.
     */
    private static boolean bold(InformerMainActivity activity, int position) {
        ListView list = activity.menuFragment.listView;
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.txt_title_item)).getTypeface().getStyle() == Typeface.BOLD;
    }

    /**
     * Searches every recorded analytics hit for the given action with a label containing the given
     * text; an empty label therefore matches any hit with that action.
     */
    private static boolean hit(String action, String label) {
        return Tracker.sent.stream().anyMatch(hit -> action.equals(hit.get("action")) && String.valueOf(hit.get("label")).contains(label));
    }

    /** One finger rests at (50, 50), the other moves from..to along the diagonal. */
    private static void pinch(View view, float from, float to) {
        // Down time and event time are both t for every event, so the gesture has no duration;
        // only positions and pointer transitions differ between events.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The pointer index shifted into the action marks index 1, the second finger, as the one
        // going down, while the first finger stays at (50, 50).
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from));
        // Two move steps, first a tenth of the way and then the full distance. For 300 to 600 the
        // second finger goes to 330 and then to 600, so the gap between the fingers along the
        // diagonal grows from about 354 to about 778 pixels.
        for (float at : new float[]{from + (to - from) / 10, to}) {
            view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, at));
        }
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * Builds a two-pointer event with pointer id 0 fixed at (50, 50) and pointer id 1 at (at, at);
     * the ids stay 0 and 1 in every event, so the sequence reads as one continuous pinch.
     */
    private static MotionEvent twoFingers(long t, int action, float at) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] xy = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        xy[0].x = xy[0].y = 50;
        xy[1].x = xy[1].y = at;
        // The arguments after the coordinates are meta state, button state, x and y precision,
        // device id, edge flags, source and flags; all are zero except the two precisions of 1.
        return MotionEvent.obtain(t, t, action, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void firstStartShowsAgreementThenLoadsTheNews() throws Exception {
        // Without an accepted agreement, the activity first starts AgreementActivity for a result
        // instead of showing news.
        ActivityController<InformerMainActivity> controller = start();
        final InformerMainActivity activity = controller.get();
        Intent agreement = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        AgreementActivity agreementActivity = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
        agreementActivity.findViewById(R.id.accept_btn).performClick();
        // Accepting sets RESULT_OK, and the result is then delivered by hand, because Robolectric
        // does not pass it between the two activities.
        assertEquals(Activity.RESULT_OK, shadowOf(agreementActivity).getResultCode());
        // Pause, result, then resume matches the real order in which a result reaches a paused
        // activity; the news is only awaited after the resume.
        controller.pause();
        shadowOf(activity).receiveResult(agreement, Activity.RESULT_OK, null);
        controller.resume();
        waitFor(() -> activity.getNewsItems() != null);
        assertEquals(3, activity.getNewsItems().length);
        assertEquals(3, activity.menuFragment.listView.getAdapter().getCount());
        // Each item's HTML body is written to a file under files/news, and the first page loads
        // that file's URL rather than the HTML text.
        assertTrue(new File(app.getFilesDir(), "news/data_html_3.html").isFile());
        assertEquals(activity.getNewsItems()[0].getFileUrl(), shadowOf(page(activity, 0).webView).getLastLoadedUrl());
        // Runs a second of drawer animation frames; after the first load the drawer is expected to
        // have opened by itself.
        Emulated.frames(activity.drawerLayout, 1000);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
        // the menu key closes the open drawer
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Emulated.frames(activity.drawerLayout, 1000);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void shownPagesAreMarkedReadAndPickingAnItemTurnsThePager() throws Exception {
        InformerMainActivity activity = loaded();
        // Freshly loaded news is unread, so the first row title is bold.
        assertTrue(bold(activity, 0));
        // Half a second of main-looper time on the first page marks it read: the read list then
        // starts with id 3, the row turns plain, and a page-read hit with id=3 is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, (int) NewsPreferences.getInstance(app).getReadList().get(0));
        assertFalse(bold(activity, 0));
        assertTrue(hit("page read", "id=3"));

        // Clicking the third row moves the pager to position 2 before any animation frames run;
        // the row stays bold until that page has been shown for its half second.
        activity.menuFragment.listView.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.contentFragment.pager.getCurrentItem());
        assertTrue(bold(activity, 2));
        // the drawer slides shut and the pager scrolls to the page, while half a second on the page is marked read
        Emulated.frames(activity.contentFragment.pager, 1000);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
        assertTrue(Emulated.onScreen(page(activity, 2).getView()));
        assertFalse(Emulated.onScreen(page(activity, 0).getView()));
        // After the frames, position 2 is read while position 1 stays bold; the read list holds
        // only ids 1 and 3, with nothing for the skipped page.
        assertFalse(bold(activity, 2));
        assertTrue(bold(activity, 1));
        assertEquals("[1, 3]", NewsPreferences.getInstance(app).getReadList().toString());
    }

    @Test
    public void noNetworkShowsNoConnection() throws Exception {
        // With no active network, the activity shows the no-connection text in the loading message
        // view.
        network(-1);
        AssistantPrefs.setAgreementAccepted(app);
        InformerMainActivity activity = start().get();
        assertEquals(app.getString(R.string.informer_no_connection),
                ((TextView) activity.findViewById(R.id.txt_load_news)).getText().toString());
    }

    @Test
    public void withoutThePhoneStatePermissionTheReaderSaysSoAndCloses() throws Exception {
        // Without the read-phone-state permission, the activity is expected to toast the
        // no-permissions message and finish on its own, which waitFor polls for.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        AssistantPrefs.setAgreementAccepted(app);
        final InformerMainActivity activity = start().get();
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileDataAsksFirstAndTheRememberBoxSkipsTheQuestion() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        AssistantPrefs.setAgreementAccepted(app);
        final InformerMainActivity first = start().get();
        // On mobile data the activity asks before loading, and the dialog's checkbox decides
        // whether the answer is remembered.
        AlertDialog unticked = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox remember = unticked.findViewById(R.id.checkbox_showing);
        // Ticking and then unticking leaves the box unticked, so only its final state counts when
        // OK is pressed.
        remember.setChecked(true);
        remember.setChecked(false);
        unticked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> first.getNewsItems() != null);

        // Because the first answer was not remembered, a new activity asks again with a new dialog
        // and holds no news until OK is pressed.
        final InformerMainActivity activity = start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(unticked, dialog);
        assertTrue(dialog.isShowing());
        assertNull(activity.getNewsItems());
        ((CheckBox) dialog.findViewById(R.id.checkbox_showing)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getNewsItems() != null);

        // The third start loads without asking: the latest dialog is still the second one, so no
        // new question was shown.
        final InformerMainActivity next = start().get();
        waitFor(() -> next.getNewsItems() != null);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void newsReloadedWithOtherItemsReplaceThePages() throws Exception {
        // WiMAX loads without a dialog being answered, as Wi-Fi does.
        network(ConnectivityManager.TYPE_WIMAX);
        AssistantPrefs.setAgreementAccepted(app);
        ActivityController<InformerMainActivity> controller = start();
        final InformerMainActivity activity = controller.get();
        waitFor(() -> activity.getNewsItems() != null);
        // Changing the operator and then pausing and resuming makes the activity fetch again. The
        // list becomes two items and the pages are rebuilt, so page 1 shows the second new item's
        // file.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("31001");
        controller.pause().resume();
        waitFor(() -> activity.getNewsItems().length == 2);
        assertEquals(activity.getNewsItems()[1].getFileUrl(), shadowOf(page(activity, 1).webView).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheStoreTheCatalogueTheBrowserOrStayInPlace() throws Exception {
        InformerMainActivity activity = loaded();
        NewsPagerFragment.NewsPageFragment page = page(activity, 0);
        NewsWebViewClient client = page.webViewClient;
        // A market link is always consumed. By default Robolectric treats every intent as
        // resolvable, so the market URL itself is started.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "market://details?id=com.example.weather"));
        assertEquals("market://details?id=com.example.weather", shadowOf(app).getNextStartedActivity().getDataString());
        // From here an intent only starts if some activity matches it. Only http view intents are
        // registered, so the market intent no longer resolves and the client falls back to the web
        // store address for the same id.
        shadowOf(app).checkActivities(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, AboutActivity.class), browser);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "market://details?id=com.example.weather"));
        assertEquals("http://play.google.com/store/apps/details?id=com.example.weather",
                shadowOf(app).getNextStartedActivity().getDataString());

        // An appclub link opens StartupActivity and passes the part after the scheme as the
        // open_detail extra.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "appclub://com.example.notes"));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.notes", detail.getStringExtra("open_detail"));

        // An outside web address is handed to another activity. A page on the news host returns
        // false, so the WebView loads it itself and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "http://www.example.org/"));
        assertEquals("http://www.example.org/", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://news.example/pages/notes.html"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pullRefreshesThePageAndBackStepsThroughItsHistory() throws Exception {
        final InformerMainActivity activity = loaded();
        // The drawer is closed first so that the downward drag lands on the swipe-refresh view
        // rather than on the drawer.
        activity.drawerLayout.closeDrawer(Gravity.START);
        Emulated.frames(activity.drawerLayout, 1000);
        NewsPagerFragment.NewsPageFragment page = page(activity, 0);
        View swipe = activity.findViewById(R.id.swipe_refresh);
        // The drag from y 100 to 900 and a second of frames run with real view animations, so the
        // refresh gesture completes and reloads the current page exactly once.
        Emulated.withRealViewAnimations(() -> {
            Emulated.drag(swipe, 100, 100, 100, 900);
            Emulated.frames(swipe, 1000);
        });
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        // Two history entries let the first back press go back inside the page instead of leaving;
        // with one entry left, the second press finishes the activity.
        shadowOf(page.webView).pushEntryToHistory(activity.getNewsItems()[0].getFileUrl());
        shadowOf(page.webView).pushEntryToHistory("http://news.example/pages/notes.html");
        activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsAboutAndAgreementAndLeavingSchedulesTheCheckOnce() throws Exception {
        AssistantPrefs.setAgreementAccepted(app);
        ActivityController<InformerMainActivity> controller = start();
        InformerMainActivity activity = controller.get();
        // About opens AboutActivity; the agreement item opens AgreementActivity with view=true,
        // which hides the agree controls.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_user_agreement));
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertTrue(agreement.getBooleanExtra("view", false));
        AgreementActivity view = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
        assertEquals(View.GONE, view.findViewById(R.id.agree_container).getVisibility());

        // Destroying the activity leaves the unique work under WORK pending and sets
        // INFORMER_WRKMNGR_STARTED in the news preferences.
        controller.destroy();
        assertFalse(Emulated.uniqueWork(WORK).getState().isFinished());
        assertTrue(NewsPreferences.getInstance(app).prefs.getBoolean("INFORMER_WRKMNGR_STARTED", false));

        // A new start cancels that work.
        controller = start();
        assertEquals(WorkInfo.State.CANCELLED, Emulated.uniqueWork(WORK).getState());
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        MenuItem notifications = menu.findItem(R.id.menu_get_notifications);
        assertTrue(notifications.isChecked());
        // Notifications start checked. Selecting the item unchecks it, turns off autorun on boot
        // and records a notification-disabled analytics hit.
        controller.get().onOptionsItemSelected(notifications);
        assertFalse(notifications.isChecked());
        assertFalse(NewsPreferences.getInstance(app).isAutorunOnBoot());
        assertTrue(hit("notification checkbox disabled", ""));
        // With notifications off, destroying the activity leaves the work cancelled rather than
        // scheduling it again.
        controller.destroy();
        assertEquals(WorkInfo.State.CANCELLED, Emulated.uniqueWork(WORK).getState());
    }

    @Test
    public void zoomedInPageStopsPagingUntilZoomedBackOut() throws Exception {
        InformerMainActivity activity = loaded();
        activity.drawerLayout.closeDrawer(Gravity.START);
        View pager = activity.contentFragment.pager;
        View web = page(activity, 0).webView;
        // Spreading the second finger from 300 to 600 zooms the page in, which locks the drawer
        // closed and stops the following vertical drag from changing the page.
        pinch(web, 300, 600);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(Gravity.START));
        // upwards from mid-page: a start near the bottom edge would page without asking the page under the finger
        Emulated.drag(pager, 100, 350, 100, 50);
        assertEquals(0, activity.contentFragment.pager.getCurrentItem());
        // Pinching back from 600 to 300 unlocks the drawer, and the same drag now moves the pager
        // to position 1.
        pinch(web, 600, 300);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(Gravity.START));
        Emulated.drag(pager, 100, 350, 100, 50);
        assertEquals(1, activity.contentFragment.pager.getCurrentItem());
        // the next page comes up from below into the pager's place
        Emulated.frames(pager, 1000);
        assertTrue(Emulated.onScreen(page(activity, 1).getView()));
        assertFalse(Emulated.onScreen(web));
    }
}
