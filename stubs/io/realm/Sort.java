// Stand-in for Realm Java's Sort (Realm is served only with Android native libraries).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
