// Stand-in for the work library's Constraints and its Builder (c.a), written from its callers in
// this project: only the required network type.
package androidx.work;

public final class c {
    /** Required network type. */
    public final j networkType;

    c(j networkType) {
        this.networkType = networkType;
    }

    public static final class a {
        /** Required network type. */
        public j c = j.NOT_REQUIRED;

        /** Builds the constraints. */
        public androidx.work.c a() {
            return new androidx.work.c(c);
        }
    }
}
