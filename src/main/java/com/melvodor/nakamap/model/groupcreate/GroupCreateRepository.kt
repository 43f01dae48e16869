/*
 * Validates a group-creation request, posts it as a multipart form to either the public or the
 * private group endpoint, and then, once the server returns the new group's uid, posts its tags
 * and joins the group. Every stage's callback is given the one shared _postStatus, which also
 * stops a second submission while a post is loading or after it has succeeded. The joined group's
 * detail is emitted through result as an Event, stamped with the current time as its last chat.
 * Callers must handle the two validation exceptions, which are thrown before any request starts.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder
import com.melvodor.libnakamap.net.retrofit.LobiApi
import com.melvodor.libnakamap.net.tracking.tryPostJoinedTrackingAdId
import com.melvodor.libnakamap.utils.GroupValueUtils
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.PublicCategoryValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.model.ApiCallback
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback
import com.melvodor.nakamap.model.Event
import com.melvodor.nakamap.model.group.TagEditorRepository
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File
import java.util.Locale

/**
 * Media type for every plain-text form part built by asRequest.
 */
private val TEXT_MEDIA_TYPE = MediaType.parse("text/plain")

class GroupCreateRepository(private val tagEditorRepository: TagEditorRepository) {

    // Read from AccountDatastore on each access, so every request sends the token that is current
    // at that moment.
    private val currentUser: UserValue
        get() = AccountDatastore.getCurrentUser()
    internal val _postStatus = MutableLiveData<ApiStatus>()
    internal val _result = MutableLiveData<Event<GroupDetailValue>>()
    val postStatus: LiveData<ApiStatus>
        get() = _postStatus
    val result: LiveData<Event<GroupDetailValue>>
        get() = _result

    fun createGroup(
        isPublic: Boolean, isApproval: Boolean, name: String, groupParent: GroupParent,
        description: String, iconImageFile: File?, wallpaperImageFile: File?, memberIds: List<String>
    ) {
        // Only newline characters are removed, so "My\nGroup" becomes "MyGroup", and a name made
        // only of newlines becomes empty and is rejected.
        val trimmedName = name.replace("\n", "")
        if (trimmedName.isEmpty()) throw EmptyGroupNameException()
        if (isPublic && groupParent is GroupParent.None) throw EmptyGroupParentException()
        // Validation above still throws first; past it, a call made while the post is Loading, or
        // after it has reached Success, returns silently.
        if (postStatus.value is ApiStatus.Loading || postStatus.value is ApiStatus.Success) return
        // This sets value rather than using postValue, so the guard above sees Loading at once;
        // setting value this way must happen on the main thread.
        _postStatus.value = ApiStatus.Loading
        if (isPublic) {
            // Groups for other games are posted under category "2"
            val categoryId = when (groupParent) {
                is GroupParent.Category -> groupParent.value.id
                is GroupParent.OtherGame -> "2"
                else -> null
            }
            val gameUid = when (groupParent) {
                is GroupParent.Game -> groupParent.value.uid
                else -> null
            }
            // The category and game parts are left out when null: a Game parent sends only its
            // uid, and a Category parent sends only its id.
            LobiApi.getService().postPublicGroups(
                asRequest("android"),
                asRequest(Locale.getDefault().language),
                asRequest(currentUser.token),
                asRequest(trimmedName),
                asRequest(description),
                categoryId?.let { asRequest(it) },
                gameUid?.let { asRequest(it) },
                iconImageFile?.let { RequestBody.create(LobiApi.getMimeType(it), it) },
                wallpaperImageFile?.let { RequestBody.create(LobiApi.getMimeType(it), it) },
                asRequest(isApproval)
            ).enqueue(LobiApiCallback(_postStatus) { response ->
                response.uid?.let { onGroupCreate(it) }
            })
        } else {
            // Private groups send the invited member ids instead of a parent, joined with
            // joinToString's default ", " separator, so ["a", "b"] becomes "a, b".
            LobiApi.getService().postGroups(
                asRequest("android"),
                asRequest(Locale.getDefault().language),
                asRequest(currentUser.token),
                asRequest(trimmedName),
                asRequest(description),
                iconImageFile?.let { RequestBody.create(LobiApi.getMimeType(it), it) },
                wallpaperImageFile?.let { RequestBody.create(LobiApi.getMimeType(it), it) },
                asRequest(memberIds.joinToString()),
                asRequest(isApproval)
            ).enqueue(LobiApiCallback(_postStatus) { response ->
                response.uid?.let { onGroupCreate(it) }
            })
        }
    }

    // Called only when the creation response carries a uid; without one, the status stays at
    // Success and result is never emitted.
    private fun onGroupCreate(groupId: String) {
        // The new group is joined whether or not posting its tags succeeded
        tagEditorRepository.postTags(groupId, object : ApiCallback<APIRes.PostGroupTags>(_postStatus) {
            override fun onResponse(response: APIRes.PostGroupTags) {
                super.onResponse(response)
                joinGroup()
            }

            override fun onError(statusCode: Int, errorMessage: String?) {
                super.onError(statusCode, errorMessage)
                joinGroup()
            }

            private fun joinGroup() {
                API.postGroupJoinWithGroupUidV2(
                    PostGroupJoinWithGroupUidV2ParamsBuilder.of(currentUser, groupId).build(),
                    ApiSuccessCallback(_postStatus) { postGroupJoinWithGroupUidV2Result ->
                        val group = postGroupJoinWithGroupUidV2Result.group
                        TransactionDatastore.setGroup(group)
                        tryPostJoinedTrackingAdId(group)
                        // The detail is read back from TransactionDatastore by uid after setGroup
                        // has stored it, then copied with lastChatAt set to now.
                        val groupDetail = GroupValueUtils.createBuilder(TransactionDatastore.getGroupDetail(group.uid))
                            .lastChatAt(System.currentTimeMillis()).build()
                        // The result is delivered with postValue, which may be called from any
                        // thread, unlike the value assignment in createGroup.
                        _result.postValue(Event(groupDetail))
                    }
                )
            }
        })
    }

    class EmptyGroupNameException : NakamapException.Error()

    class EmptyGroupParentException : NakamapException.Error()

    sealed class GroupParent {
        /**
         * Null for None and OtherGame; Category defaults it to the category title and Game to the
         * game name.
         */
        open val name: String? = null

        object None : GroupParent()
        object OtherGame : GroupParent()
        data class Category(val value: PublicCategoryValue, override val name: String = value.title) : GroupParent()
        data class Game(val value: GameValue, override val name: String = value.name) : GroupParent()
    }

    private fun asRequest(value: String): RequestBody {
        return RequestBody.create(TEXT_MEDIA_TYPE, value)
    }

    private fun asRequest(value: Boolean): RequestBody {
        // Booleans are sent as the text parts "1" or "0", so isApproval = true sends "1".
        return asRequest(if (value) "1" else "0")
    }
}
