// Stand-in for the work library's ListenableWorker, written from its callers in this project:
// getApplicationContext(), getId() and the Result kinds Success and Failure.
package androidx.work;

import android.content.Context;

import java.util.UUID;

public abstract class ListenableWorker {
    private final Context context;
    private final WorkerParameters params;

    public ListenableWorker(Context context, WorkerParameters params) {
        this.context = context;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public final UUID getId() {
        return params.getId();
    }

    public abstract static class Result {
        Result() {
        }

        public static final class Success extends Result {
            public Success() {
            }
        }

        public static final class Failure extends Result {
            public Failure() {
            }
        }
    }
}
