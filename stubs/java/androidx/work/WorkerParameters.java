// Stand-in for the work library's WorkerParameters, written from its callers in this project:
// the work's id and context.
package androidx.work;

import android.content.Context;

import java.util.UUID;

public final class WorkerParameters {
    private final UUID id;
    private final Context context;

    public WorkerParameters(UUID id, Context context) {
        this.id = id;
        this.context = context;
    }

    public UUID getId() {
        return id;
    }

    public Context getContext() {
        return context;
    }
}
