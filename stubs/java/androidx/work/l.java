// Stand-in for the work library's PeriodicWorkRequest and its Builder (l.a), written from its
// callers in this project: the period is one repeatUnit (one hour for HOURS).
package androidx.work;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class l extends q {

    l(UUID id, androidx.work.impl.b.j spec) {
        super(id, spec);
    }

    public static final class a extends q.a {
        public a(Class<? extends ListenableWorker> workerClass, TimeUnit repeatUnit,
                 TimeUnit flexUnit) {
            super(workerClass);
            c.intervalMillis = repeatUnit.toMillis(1);
        }

        @Override
        public l a() {
            return new l(b, c);
        }
    }
}
