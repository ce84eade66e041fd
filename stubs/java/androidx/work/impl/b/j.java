// Stand-in for the work library's WorkSpec, written from its callers in this project: id,
// constraints, worker class and repeat interval; copy constructor.
package androidx.work.impl.b;

import androidx.work.ListenableWorker;
import androidx.work.c;

public final class j {
    /** The work's id. */
    public String a;
    /** Constraints. */
    public c j;
    public Class<? extends ListenableWorker> workerClass;
    public long intervalMillis;

    public j(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    public j(j other) {
        this.a = other.a;
        this.j = other.j;
        this.workerClass = other.workerClass;
        this.intervalMillis = other.intervalMillis;
    }
}
