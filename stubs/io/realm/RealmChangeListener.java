// Stand-in for Realm Java's RealmChangeListener (Realm is served only with Android native
// libraries): called on the listener's thread after a commit that wrote what it watches.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
