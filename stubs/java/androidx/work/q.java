// Stand-in for the work library's WorkRequest and its Builder (q.a), written from its callers in
// this project: the request's id and spec.
package androidx.work;

import java.util.UUID;

public abstract class q {
    public final UUID id;
    public final androidx.work.impl.b.j spec;

    q(UUID id, androidx.work.impl.b.j spec) {
        this.id = id;
        this.spec = spec;
    }

    public abstract static class a {
        /** The id. */
        public UUID b;
        /** The spec. */
        public androidx.work.impl.b.j c;

        a(Class<? extends ListenableWorker> workerClass) {
            b = UUID.randomUUID();
            c = new androidx.work.impl.b.j(workerClass);
            c.a = b.toString();
        }

        /** Builds the request. */
        public abstract q a();
    }
}
