// Stand-in for the work library's WorkRequest and its Builder, written from its callers in
// this project: the request's id and spec.
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.UUID;

public abstract class WorkRequest {
    public final UUID id;
    public final WorkSpec spec;

    WorkRequest(UUID id, WorkSpec spec) {
        this.id = id;
        this.spec = spec;
    }

    public abstract static class Builder {
        /** The id. */
        public UUID id;
        /** The spec. */
        public WorkSpec workSpec;

        Builder(Class<? extends ListenableWorker> workerClass) {
            id = UUID.randomUUID();
            workSpec = new WorkSpec(workerClass);
            workSpec.id = id.toString();
        }

        /** Builds the request. */
        public abstract WorkRequest buildInternal();
    }
}
