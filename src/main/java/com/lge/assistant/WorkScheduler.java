package com.lge.assistant;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * The scheduling methods are static. getInstance only returns one lazily created object.
 */
public final class WorkScheduler {

    private WorkScheduler() {

    }

    private static WorkScheduler instance = null;

    public static synchronized WorkScheduler getInstance(){

        if(instance == null){
            instance = new WorkScheduler();
        }

        return instance;
    }

    /**
     * Each call builds a fresh request and queues it as unique work under tag with policy KEEP.
     * That policy decides what happens to existing work with the same tag.
     */
    public static void enqueueHourlyWork(Class<? extends ListenableWorker> workClass, String tag) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);

        WorkRequest.Builder workRequestBuilder =
                new PeriodicWorkRequest.Builder(
                        workClass,
                        1,
                        TimeUnit.HOURS,
                        1,
                        TimeUnit.HOURS
                );

        Constraints constraints = builder.build();
        workRequestBuilder.setConstraints(constraints);
        // После сборки запроса билдер получает новый id и копию спецификации
        WorkRequest workRequest = workRequestBuilder.build();

        WorkManager
            .getInstance()
            .enqueueUniquePeriodicWork(
                    tag,
                    ExistingPeriodicWorkPolicy.KEEP,
                    (PeriodicWorkRequest) workRequest
            );
    }

    public static void cancelWork(String tag){

        // Must be given the same tag string that was passed to enqueueHourlyWork.
        WorkManager
            .getInstance()
            .cancelUniqueWork(tag);
    }
}
