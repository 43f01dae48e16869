// Stand-in for Realm Java's RealmModel (Realm is served only with Android native libraries):
// the marker of classes that Realm stores.
package io.realm;

public interface RealmModel {
}
