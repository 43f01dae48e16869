/*
 * Extension shortcuts that bind DAOs to a Realm and wrap query results as LiveData.
 */
package com.melvodor.nakamap.model.realm

import com.melvodor.nakamap.model.group.GroupDao
import com.melvodor.nakamap.model.group.PinnedGroupDao
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults

fun Realm.groupModel(): GroupDao {
    return GroupDao(this)
}

fun Realm.pinnedGroupModel(): PinnedGroupDao {
    return PinnedGroupDao(this)
}

/**
 * The wrapper listens for changes only while it has active observers.
 */
fun <T : RealmModel> RealmResults<T>.asLiveData(): LiveRealmData<T> {
    return LiveRealmData(this)
}
