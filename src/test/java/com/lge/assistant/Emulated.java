/*
 * Shared fixture for the Robolectric tests. It resets the static singletons that would otherwise
 * carry state from one test into the next, and sets Build values and network capabilities for a
 * vendor or other device. It also fakes SIM properties and installed packages, and rebuilds
 * WorkManager for each test. Further helpers drive time and input by hand: running the main looper
 * until a condition holds, dispatching a drag, drawing frames and switching real view animations
 * on. vendorDevice or otherDevice should come first in a test, since both call resetStatics and
 * the rest relies on the fresh WorkManager and empty singletons.
 */
package com.lge.assistant;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemProperties;

import stub.server.StubServers;

/**
 * The emulated device and the stand-in servers that the tests share.
 */
public final class Emulated {
    private Emulated() {
    }

    /** A vendor device: Build brand and manufacturer "lge"; the app's singletons start afresh. */
    public static void vendorDevice() {
        // Reset first, so nothing set up below meets a singleton built in an earlier test.
        resetStatics();
        internet();
        ShadowBuild.setBrand("lge");
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LM-TEST");
    }

    /** Neither the vendor's device nor the emulator. */
    public static void otherDevice() {
        resetStatics();
        internet();
        ShadowBuild.setBrand("acme");
        ShadowBuild.setManufacturer("acme");
        // The device name is set as well as brand and manufacturer, since the vendor check also
        // accepts a device named "generic" (see LGAssistantApplicationTest), and "phone" keeps
        // this device off that path.
        ShadowBuild.setDevice("phone");
    }

    /**
     * The connected network reaches the internet, as a phone's does: Robolectric's default one
     * lacks the validated capability, which WorkManager's CONNECTED constraint asks for.
     */
    private static void internet() {
        // getApplication returns the current test's application, so the shadows changed here
        // belong to this test.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // Both capabilities are added to the active network's existing capabilities object, which
        // is then handed back to the shadow manager so later getNetworkCapabilities calls return
        // it.
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(manager).setNetworkCapabilities(network, capabilities);
    }

    /** SIM operator codes ("25001"), one per slot; none for no SIM. */
    public static void sims(String... operators) {
        // Each call writes both slots: with one operator the second slot is overwritten, so a
        // dual-SIM setting from an earlier call does not linger.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", operators.length > 0 ? operators[0] : "");
        ShadowSystemProperties.override("gsm.sim.operator.numeric.2", operators.length > 1 ? operators[1] : "");
    }

    /** An app of that package and version is installed. */
    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // The shadow package manager then reports this package at this versionCode to any code
        // that queries it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Statics outlive Robolectric's per-test application: clear the ones the jobs keep. */
    public static void resetStatics() {
        // WorkManager is rebuilt first. Each field named below is then set back to null or false
        // by reflection, so lazily made singletons such as AppPreferences.getInstance build fresh
        // objects for this test's application. Renaming any of these fields makes the reset fail
        // with a reflection error.
        newWorkManager();
        ReflectionHelpers.setStaticField(com.velvevo.essential.AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(com.velvevo.informer.NewsPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(com.velvevo.updater.service.LoadHelper.class, "sHelper", null);
        ReflectionHelpers.setStaticField(com.velvevo.updater.downloader.AndroidDownloader.class, "sDownloader", null);
        ReflectionHelpers.setStaticField(com.velvevo.updater.downloader.OwnDownloader.class, "sDownloader", null);
        ReflectionHelpers.setStaticField(LGAssistantApplication.class, "tracker", null);
        ReflectionHelpers.setStaticField(com.velvevo.essential.activity.StartupActivity.class, "restrictionLifted", false);
        ReflectionHelpers.setStaticField(com.velvevo.net.HttpUtil.class, "userAgent", null);
        // The registry's Holder keeps one instance for the life of the class; rather than replace
        // it, its entries map is swapped for an empty one, so code already holding the instance
        // sees the cleared state.
        com.velvevo.essential.activity.AppRegistry registry = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(Emulated.class.getClassLoader(),
                        "com.velvevo.essential.activity.AppRegistry$Holder"), "instance");
        ReflectionHelpers.setField(registry, "entries", new java.util.HashMap<>());
        // Clearing the recorded hits lets a test read the last element of Tracker.sent as its own
        // hit.
        com.google.android.gms.analytics.Tracker.sent.clear();
    }

    /**
     * WorkManager for this test's application. On a device App Startup's InitializationProvider
     * (in the manifest) makes it as the app starts; Robolectric installs no content providers,
     * and WorkManager's instance (like its constraint trackers) is static, so it would outlive
     * the test's application. So each test gets its own, with its schedulers as on a device, but
     * its database in memory and its tasks run on the calling thread: enqueued work whose
     * constraints are met is started at once, and the worker runs when the main looper next
     * runs its tasks, as on a device; no thread is left behind.
     */
    private static void newWorkManager() {
        // The old instance's database is closed before the static reference is dropped, because
        // after the reset getInstance can no longer reach it.
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) {
            previous.getWorkDatabase().close();
        }
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // The constraint trackers are static too; clearing them makes the new WorkManager build
        // trackers for this test's application.
        Trackers.setInstance(null);
        // One executor that runs each task on the calling thread serves as both WorkManager's
        // executor and its task executor.
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** The work enqueued under that unique name, as WorkManager tells it; null for none. */
    public static WorkInfo uniqueWork(String name) {
        try {
            List<WorkInfo> works = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork(name).get();
            // Unique work keeps at most one entry under a name, so finding more than one fails the
            // test and shows the list.
            org.junit.Assert.assertTrue(works.toString(), works.size() <= 1);
            return works.isEmpty() ? null : works.get(0);
        } catch (InterruptedException | ExecutionException e) {
            // An interrupted wait or a failed query becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** Parameters for running a worker by hand, as WorkManager makes them: a new id, no input, first attempt. */
    public static WorkerParameters workerParameters() {
        // Needs newWorkManager to have run through resetStatics, since the instance, its database
        // and its processor come from there.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        TaskExecutor taskExecutor = workManager.getWorkTaskExecutor();
        // No tags and empty runtime extras; the progress and foreground updaters write to the same
        // database as the instance, so a worker run by hand can report progress as a scheduled one
        // does.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, workManager.getConfiguration().getExecutor(), taskExecutor,
                workManager.getConfiguration().getWorkerFactory(),
                new WorkProgressUpdater(workManager.getWorkDatabase(), taskExecutor),
                new WorkForegroundUpdater(workManager.getWorkDatabase(), workManager.getProcessor(), taskExecutor));
    }

    /** Binding the service reaches it as on a device: created, its onBind binder handed to the connection. */
    public static <T extends android.app.Service> T bindable(Class<T> service) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = new android.content.Intent(app, service);
        // setupService takes the service through creation. Its onBind result is registered for
        // this intent, so a later bindService with an equal intent connects to the binder of the
        // very instance returned here.
        T created = org.robolectric.Robolectric.setupService(service);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new android.content.ComponentName(app, service), created.onBind(intent));
        return created;
    }

    /** Runs the main looper, with short sleeps for background work, until the condition holds (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // 200 rounds of 50 ms make the 10 s limit; the condition is checked before each round, so
        // the loop stops as soon as it holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle and check after the loop, so a change made during the last sleep is still
        // seen before the test fails.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    /** A finger drags from (x1, y1) to (x2, y2) in 30 ms: a fling. */
    public static void drag(android.view.View view, float x1, float y1, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        // All four events share the down time t, and their event times step 10 ms apart. Example:
        // drag(v, 250, 40, 50, 40) goes down at x 250, moves to 150 and then 50, and lifts at 50,
        // covering 200 px in 30 ms.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Frames of 16 ms for the given time, as a device's Choreographer runs them: the main looper
     * advances, then the view's window is drawn at the frame time. Robolectric's window does not
     * draw by itself, and drawing is what settles a ViewDragHelper or Scroller (computeScroll: a
     * DrawerLayout opening or closing) and, inside {@link #withRealViewAnimations}, runs view
     * animations to their end.
     */
    public static void frames(android.view.View view, long millis) {
        android.view.View root = view.getRootView();
        // The root's attach info holds the drawing time that views read while they draw.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        // One frame for each 16 ms started: 1000 ms gives frames at t = 0, 16, ..., 992, which is
        // 63 frames.
        for (long t = 0; t < millis; t += 16) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            // the frame time that ViewRootImpl.draw() would set: view animations step to it
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
            // Drawing into a throwaway Canvas runs computeScroll and the animation steps; the
            // pixels are discarded.
            root.draw(new android.graphics.Canvas());
        }
        // A last idle runs the tasks posted during the final draw.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Runs the action with view animations left to drawing ({@link #frames}), as on a device.
     * Robolectric's own animation runner ends an animation without View.onAnimationEnd(), which
     * SwipeRefreshLayout waits for before it calls onRefresh().
     */
    public static void withRealViewAnimations(Runnable action) {
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        try {
            action.run();
        } finally {
            // Reset in finally, so a failing action does not leave real animations on for later
            // tests.
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Whether some of the view shows on the screen: not hidden, nor moved, scrolled or clipped out of its window. */
    public static boolean onScreen(android.view.View view) {
        // Returns false for null, so a test may pass a page that was never made.
        return view != null && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    public static void startServers() {
        // Tests that call this also call stopServers in an @After.
        StubServers.start();
    }

    public static void stopServers() {
        StubServers.stop();
    }
}
