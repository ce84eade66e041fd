// Stand-in for the support library's FragmentTransaction, written from its callers in this
// project: replace(int, Fragment) and commit(). It wraps the platform FragmentTransaction.
package android.support.v4.app;

public final class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
