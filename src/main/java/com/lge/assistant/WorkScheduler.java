package com.lge.assistant;

import androidx.work.ListenableWorker;
import androidx.work.f;
import androidx.work.j;
import androidx.work.l;
import androidx.work.p;
import androidx.work.q;

import java.util.UUID;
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
     * Each call builds a fresh request and queues it as unique work under tag with policy f.a.
     * That policy decides what happens to existing work with the same tag.
     */
    public static void enqueueHourlyWork(Class<? extends ListenableWorker> workClass, String tag) {
        androidx.work.c.a builder = new androidx.work.c.a();
        builder.c = j.CONNECTED;

        q.a workRequestBuilder =
                new l.a(
                        workClass,
                        TimeUnit.HOURS,
                        TimeUnit.HOURS
                );

        androidx.work.c constraints = builder.a();
        workRequestBuilder.c.j = constraints;
        q workRequest = workRequestBuilder.a();
        // После сборки запроса билдер получает новый id и копию спецификации
        workRequestBuilder.b = UUID.randomUUID();
        workRequestBuilder.c = new androidx.work.impl.b.j(workRequestBuilder.c);
        workRequestBuilder.c.a = workRequestBuilder.b.toString();

        p
            .a()
            .a(
                    tag,
                    f.a,
                    (l) workRequest
            );
    }

    public static void cancelWork(String tag){

        // Must be given the same tag string that was passed to enqueueHourlyWork.
        p
            .a()
            .a(tag);
    }
}
