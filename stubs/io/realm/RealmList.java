// Stand-in for Realm Java's RealmList (Realm is served only with Android native libraries): the
// list field type of stored models; Realm.insertOrUpdate stores the models it holds too.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
