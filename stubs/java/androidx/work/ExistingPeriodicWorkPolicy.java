// Stand-in for the work library's ExistingPeriodicWorkPolicy, written from its callers in this
// project: KEEP keeps the existing work, REPLACE replaces it.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP,
    REPLACE
}
