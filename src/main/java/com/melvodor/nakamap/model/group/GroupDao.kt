package com.melvodor.nakamap.model.group

import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.libnakamap.formatter.GroupFormatter
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.asLiveData
import io.realm.Realm

/**
 * The groups cached for each user, in the Realm given.
 */
class GroupDao(private val realm: Realm) {

    /**
     * Holds the group's row for the user, or none while it is not cached.
     */
    fun getGroup(groupUid: String, userUid: String): LiveRealmData<GroupEntity> =
        realm.where(GroupEntity::class.java).equalTo("uid", groupUid).equalTo("userUid", userUid).findAll().asLiveData()

    fun updateGroup(group: GroupValue, userUid: String) {
        realm.executeTransaction { r ->
            r.insertOrUpdate(GroupFormatter.convertToEntity(userUid, find(r, group.uid, userUid), group))
        }
    }

    /**
     * Changes the cached group through a builder; a group that is not cached stays so.
     */
    fun updateGroup(groupUid: String, userUid: String, update: (GroupValue.GroupValueBuilder) -> Unit) {
        realm.executeTransaction { r ->
            val stored = find(r, groupUid, userUid) ?: return@executeTransaction
            val builder = GroupFormatter.convertToGroupValue(stored).toBuilder()
            update(builder)
            r.insertOrUpdate(GroupFormatter.convertToEntity(userUid, stored, builder.build()))
        }
    }

    private fun find(r: Realm, groupUid: String, userUid: String): GroupEntity? =
        r.where(GroupEntity::class.java).equalTo("uid", groupUid).equalTo("userUid", userUid).findFirst()
}
