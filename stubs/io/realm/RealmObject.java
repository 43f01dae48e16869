// Stand-in for Realm Java's RealmObject (Realm is served only with Android native libraries): the
// base class of stored models.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
