/*
 * Backs a group list screen with the current user's pinned groups, read from a Realm instance it
 * owns, plus pin and unpin operations. It also turns joined or invited groups into GroupData items
 * stamped with each group's last chat time. The Realm is opened at construction and closed in
 * onCleared, so pinnedGroup and the pin methods depend on it staying open until then.
 */
package com.melvodor.nakamap.activity.group

import android.text.TextUtils

import androidx.lifecycle.ViewModel

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.entity.PinnedGroupEntity
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.InvitedGroupsValue
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.pinnedGroupModel

import io.realm.Realm

class GenericGroupListViewModel : ViewModel() {
    sealed class GroupData(
            val groupDetail: GroupDetailValue,
            val lastOpenedAt: Long
    ) {
        /**
         * Equality and hash use only the group uid, so a JoinedGroup and an InvitedGroup for the
         * same group are equal whatever their lastOpenedAt.
         */
        override fun equals(other: Any?): Boolean {
            return (other as? GroupData)?.let {
                return TextUtils.equals(groupDetail.uid, it.groupDetail.uid)
            } ?: false
        }

        override fun hashCode(): Int {
            return groupDetail.uid.hashCode()
        }

        class JoinedGroup(
                groupDetail: GroupDetailValue,
                lastOpenedAt: Long
        ) : GroupData(groupDetail, lastOpenedAt)

        class InvitedGroup(
                val invitedGroup: InvitedGroupsValue.Item,
                lastOpenedAt: Long
        ) : GroupData(invitedGroup.groupDetailValue, lastOpenedAt)
    }

    private val realm: Realm = RealmDatabase.getInstance()

    /**
     * The !! throws during construction if no current user uid is set; addGroup and removeGroup
     * make the same assumption.
     */
    val pinnedGroup: LiveRealmData<PinnedGroupEntity> =
        realm.pinnedGroupModel().getGroupList(AccountRepository.currentUserUid!!)

    /**
     * Read once when the ViewModel is created and not refreshed afterwards.
     */
    val groupPinAB: Boolean = RemoteConfig.getGroupPinAB()

    override fun onCleared() {
        realm.close()

        super.onCleared()
    }

    fun addGroup(groupUid: String) {
        realm.pinnedGroupModel().addPinnedGroup(AccountRepository.currentUserUid!!, groupUid)
    }

    fun removeGroup(groupUid: String) {
        realm.pinnedGroupModel().removePinnedGroup(AccountRepository.currentUserUid!!, groupUid)
    }

    fun convertToJoinedGroupData(groups: List<GroupDetailValue>?): List<GroupData>? {
        groups ?: return null

        val userUid = AccountRepository.currentUser?.uid
        val keys = userUid?.let { uuid ->
            groups.map { "$uuid:${it.uid}" }
        } ?: listOf()

        // A missing LAST_CHAT_AT entry falls back to the last signup time, which is itself 0 when
        // unset. Keys take the form userUid:groupUid, for example u1:g9.
        val lastSignupAt = TransactionDatastore.getKKValue("SIGNUP", "LAST_SIGNUP", 0L) as Long
        val values = TransactionDatastore.getKKValues("LAST_CHAT_AT", keys, lastSignupAt)

        // Relies on values being in the same order as keys, so values[index] belongs to
        // groups[index].
        return groups.mapIndexed { index, value ->
            GroupData.JoinedGroup(value, values[index].right as Long)
        }
    }

    /**
     * Does the same lookup as convertToJoinedGroupData, but the input is non-null and the key uses
     * groupDetailValue.uid.
     */
    fun convertToInvitedGroupData(groups: List<InvitedGroupsValue.Item>): List<GroupData> {
        val userUid = AccountRepository.currentUser?.uid
        val keys = userUid?.let { uuid ->
            groups.map { "$uuid:${it.groupDetailValue.uid}" }
        } ?: listOf()

        val lastSignupAt = TransactionDatastore.getKKValue("SIGNUP", "LAST_SIGNUP", 0L) as Long
        val values = TransactionDatastore.getKKValues("LAST_CHAT_AT", keys, lastSignupAt)

        return groups.mapIndexed { index, value ->
            GroupData.InvitedGroup(value, values[index].right as Long)
        }
    }
}
