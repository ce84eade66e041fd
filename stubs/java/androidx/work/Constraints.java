// Stand-in for the work library's Constraints and its Builder, written from its callers in
// this project: only the required network type.
package androidx.work;

public final class Constraints {
    /** Required network type. */
    public final NetworkType networkType;

    Constraints(NetworkType networkType) {
        this.networkType = networkType;
    }

    public static final class Builder {
        /** Required network type. */
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        /** Sets the required network type. */
        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        /** Builds the constraints. */
        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
