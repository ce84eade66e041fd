// Stand-in for the work library's WorkManager, written from its callers in this project: the
// instance, enqueueing unique periodic work and cancelling it.
// Each enqueued worker really runs on a background thread, at once and then every period; the
// worker gets the application context of the process (ActivityThread.currentApplication()).
package androidx.work;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    final Thread thread = new Thread(runnable, "work-manager");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final Map<String, ScheduledFuture<?>> works = new HashMap<>();

    private WorkManager() {
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            instance = new WorkManager();
        }
        return instance;
    }

    /** Enqueues unique periodic work; with policy KEEP an existing work under that name is kept. */
    public synchronized void enqueueUniquePeriodicWork(String uniqueName,
            ExistingPeriodicWorkPolicy policy, final PeriodicWorkRequest request) {
        final ScheduledFuture<?> existing = works.get(uniqueName);
        if (existing != null && !existing.isDone()) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) {
                return;
            }
            existing.cancel(false);
        }
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                runOnce(request);
            }
        };
        works.put(uniqueName, executor.scheduleAtFixedRate(run, 0,
                request.spec.intervalMillis, TimeUnit.MILLISECONDS));
    }

    /** Cancels the unique work under that name. */
    public synchronized void cancelUniqueWork(String uniqueName) {
        final ScheduledFuture<?> existing = works.remove(uniqueName);
        if (existing != null) {
            existing.cancel(false);
        }
    }

    private static void runOnce(PeriodicWorkRequest request) {
        try {
            final Context context = ActivityThread.currentApplication();
            if (request.spec.constraints != null
                    && request.spec.constraints.networkType == NetworkType.CONNECTED
                    && !isConnected(context)) {
                Log.i(TAG, "not connected, skipping " + request.spec.workerClass.getName());
                return;
            }
            final ListenableWorker worker = request.spec.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.id, context));
            final ListenableWorker.Result result = ((Worker) worker).doWork();
            Log.i(TAG, request.spec.workerClass.getName() + " finished: "
                    + (result == null ? null : result.getClass().getSimpleName()));
        } catch (Throwable t) {
            // A failing run must not stop the following ones.
            Log.e(TAG, "work failed: " + request.spec.workerClass.getName(), t);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
