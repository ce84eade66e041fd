// Stand-in for the work library's ExistingPeriodicWorkPolicy, written from its callers in this
// project: a keeps the existing work, b replaces it.
package androidx.work;

public enum f {
    a,
    b
}
