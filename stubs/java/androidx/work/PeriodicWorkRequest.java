// Stand-in for the work library's PeriodicWorkRequest and its Builder, written from its
// callers in this project: the period is one repeatUnit (one hour for HOURS).
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {

    PeriodicWorkRequest(UUID id, WorkSpec spec) {
        super(id, spec);
    }

    public static final class Builder extends WorkRequest.Builder {
        public Builder(Class<? extends ListenableWorker> workerClass, TimeUnit repeatUnit,
                       TimeUnit flexUnit) {
            super(workerClass);
            workSpec.intervalMillis = repeatUnit.toMillis(1);
        }

        @Override
        PeriodicWorkRequest buildInternal() {
            return new PeriodicWorkRequest(id, workSpec);
        }
    }
}
