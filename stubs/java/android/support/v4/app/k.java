// Stand-in for the support library's FragmentManager, written from its callers in this project:
// a() begins a transaction whose b(int, f) replaces and b() commits. It wraps the platform
// FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class k {
    /** The platform manager (used by the pager). */
    public final FragmentManager manager;

    public k(FragmentManager manager) {
        this.manager = manager;
    }

    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    public static final class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** Replace. */
        public Transaction b(int containerId, f fragment) {
            transaction.replace(containerId, fragment);
            return this;
        }

        /** Commit. */
        public int b() {
            return transaction.commit();
        }
    }
}
