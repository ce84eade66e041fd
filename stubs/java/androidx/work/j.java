// Stand-in for the work library's NetworkType, written from its callers in this project.
package androidx.work;

public enum j {
    NOT_REQUIRED,
    CONNECTED
}
