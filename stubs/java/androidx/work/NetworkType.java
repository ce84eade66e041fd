// Stand-in for the work library's NetworkType, written from its callers in this project.
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
