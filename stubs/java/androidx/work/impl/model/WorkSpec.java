// Stand-in for the work library's WorkSpec, written from its callers in this project: id,
// constraints, worker class and repeat interval; copy constructor.
package androidx.work.impl.model;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;

public final class WorkSpec {
    /** The work's id. */
    public String id;
    /** Constraints. */
    public Constraints constraints;
    public Class<? extends ListenableWorker> workerClass;
    public long intervalMillis;

    public WorkSpec(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    public WorkSpec(WorkSpec other) {
        this.id = other.id;
        this.constraints = other.constraints;
        this.workerClass = other.workerClass;
        this.intervalMillis = other.intervalMillis;
    }
}
