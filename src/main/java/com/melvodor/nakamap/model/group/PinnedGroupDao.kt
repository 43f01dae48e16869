package com.melvodor.nakamap.model.group

import com.melvodor.libnakamap.entity.PinnedGroupEntity
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.asLiveData
import io.realm.Realm
import io.realm.RealmList

/**
 * The pinned groups of each user, in the Realm given.
 */
class PinnedGroupDao(private val realm: Realm) {

    /**
     * Holds the user's one row, or none while nothing was ever pinned.
     */
    fun getGroupList(uid: String): LiveRealmData<PinnedGroupEntity> =
        realm.where(PinnedGroupEntity::class.java).equalTo("userUid", uid).findAll().asLiveData()

    /**
     * Pins the group after the ones pinned before; a pinned group stays where it is.
     */
    fun addPinnedGroup(uid: String, groupUid: String) = updateGroupUidList(uid) {
        if (!it.contains(groupUid)) it.add(groupUid)
    }

    fun removePinnedGroup(uid: String, groupUid: String) = updateGroupUidList(uid) {
        it.remove(groupUid)
    }

    private fun updateGroupUidList(uid: String, update: (RealmList<String>) -> Unit) {
        realm.executeTransaction { r ->
            val groupUidList = RealmList<String>()
            r.where(PinnedGroupEntity::class.java).equalTo("userUid", uid).findFirst()
                ?.let { groupUidList.addAll(it.groupUidList) }
            update(groupUidList)
            r.insertOrUpdate(PinnedGroupEntity(uid, groupUidList))
        }
    }
}
