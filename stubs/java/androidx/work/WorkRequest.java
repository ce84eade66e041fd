// Stand-in for the work library's WorkRequest and its Builder, written from its callers in
// this project: the request's id and spec; the builder sets constraints and builds.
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
        UUID id;
        /** The spec. */
        WorkSpec workSpec;

        Builder(Class<? extends ListenableWorker> workerClass) {
            id = UUID.randomUUID();
            workSpec = new WorkSpec(workerClass);
            workSpec.id = id.toString();
        }

        /** Sets the constraints in the spec. */
        public Builder setConstraints(Constraints constraints) {
            workSpec.constraints = constraints;
            return this;
        }

        /**
         * Builds the request; then the builder gets a new id and a copy of the spec, so it can
         * build again.
         */
        public final WorkRequest build() {
            final WorkRequest request = buildInternal();
            id = UUID.randomUUID();
            workSpec = new WorkSpec(workSpec);
            workSpec.id = id.toString();
            return request;
        }

        /** Builds the request. */
        abstract WorkRequest buildInternal();
    }
}
