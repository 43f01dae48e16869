/*
 * Joins groups through the API, either by accepting an invite code or by a direct join request by
 * group uid. Each public method sets the given status to Loading first and hands that status to
 * ApiSuccessCallback. On success, the code sends analytics, may notify contacts through
 * publishJoinEvent, and updates the local group in GroupDao. Some paths also post the joined
 * tracking ad id.
 */
package com.melvodor.nakamap.model.groupjoin

import androidx.lifecycle.MutableLiveData

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder
import com.melvodor.libnakamap.net.tracking.tryPostJoinedTrackingAdId
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.model.ApiNoopCallback
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback
import com.melvodor.nakamap.model.group.GroupDao
import com.melvodor.nakamap.utils.AnalyticsUtil
import com.melvodor.nakamap.utils.postAcceptInvitation

class GroupJoinRepository(private val groupDao: GroupDao) {

    /**
     * Read from AccountRepository on every access rather than cached, so the !! uses below throw
     * if no user is present at that moment.
     */
    private val currentUser: UserValue?
        get() = AccountRepository.currentUser

    /**
     * 公開グループに参加
     */
    fun joinPublicGroup(status: MutableLiveData<ApiStatus>, groupUid: String, inviteCode: String, uuid: String, isPublish: Boolean) {
        // Loading is set synchronously before either branch, so observers see it on the
        // invite-code path as well.
        status.value = ApiStatus.Loading

        // A non-empty invite code takes precedence, and uuid is then unused.
        if (inviteCode.isNotEmpty()) {
            joinGroupWithInviteCode(status, groupUid, inviteCode, isPublish)
        } else {
            // The install id is attached only on this public uid path; private joins build the
            // same params without it.
            val params: Map<String, String?> = PostGroupJoinWithGroupUidV2ParamsBuilder.of(currentUser, groupUid).installId(uuid).build()
            API.postGroupJoinWithGroupUidV2(params, ApiSuccessCallback(status, { response ->
                AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.JOIN, AnalyticsUtil.GALabel.PUBLICGROUP)
                if (isPublish) {
                    publishJoinEvent(groupUid)
                }
                // If the response has no group, neither the local group nor ad tracking is
                // updated, although analytics and the publish event have already run.
                response.group?.also {
                    groupDao.updateGroup(it, currentUser!!.uid)
                    tryPostJoinedTrackingAdId(it)
                }
            }))
        }
    }

    /**
     * 非公開グループを参加
     *
     * @param onSuccess 完了コールバック
     */
    fun joinPrivateGroup(status: MutableLiveData<ApiStatus>, groupUid: String, inviteCode: String, onSuccess: () -> Unit) {
        status.value = ApiStatus.Loading
        if (inviteCode.isNotEmpty()) {
            // isPublish is fixed to false, so a private join never notifies contacts.
            joinGroupWithInviteCode(status, groupUid, inviteCode, false, onSuccess)
        } else {
            val params: Map<String, String?> = PostGroupJoinWithGroupUidV2ParamsBuilder.of(currentUser, groupUid).build()
            API.postGroupJoinWithGroupUidV2(params, ApiSuccessCallback(status, { response ->
                AnalyticsUtil.sendScreen("PrivateChat")
                AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.JOIN, AnalyticsUtil.GALabel.PRIVATECHAT)
                // onSuccess runs only when the response carries a group; on the invite-code path
                // it runs after the local update without such a check.
                response.group?.also {
                    tryPostJoinedTrackingAdId(it)
                    onSuccess()
                }
            }))
        }
    }

    /**
     * 招待コードを使用してグループに参加
     */
    private fun joinGroupWithInviteCode(status: MutableLiveData<ApiStatus>, groupUid: String, inviteCode: String, isPublish: Boolean, onSuccess: (() -> Unit)? = null) {
        postAcceptInvitation(currentUser!!, inviteCode, ApiSuccessCallback(status, { _ ->
            if (isPublish) {
                publishJoinEvent(groupUid)
            }
            // The stored group is updated by uid and marked with type "invited", unlike the uid
            // path, which stores the group object from the response.
            groupDao.updateGroup(groupUid, currentUser!!.uid) { group ->
                group.type("invited")
            }
            onSuccess?.invoke()
        }))
    }

    /**
     * グループに参加したことをpublishする
     *
     * @param groupUid グループID
     */
    private fun publishJoinEvent(groupUid: String) {
        // Sends the user token together with the event name and group uid; the response is ignored
        // through ApiNoopCallback.
        val params: MutableMap<String, String> = HashMap()
        APIUtil.setUserToken(params, currentUser)
        params["event"] = "joined_group"
        params["group"] = groupUid
        API.postNotifyContacts(params, ApiNoopCallback())
    }
}
