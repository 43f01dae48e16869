package com.melvodor.nakamap.model.group

import androidx.lifecycle.MediatorLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.model.ApiNoopCallback

/**
 * The tags a group may carry and which of them are picked. The offered tags come from the server;
 * a group's own tags are added to them. Only the picked ones are posted.
 */
class TagEditorRepository {

    data class TagState(val tag: String, val isChecked: Boolean)

    val tagStates = MediatorLiveData<List<TagState>>().apply { value = emptyList() }

    init {
        AccountDatastore.getCurrentUser()?.let { user ->
            val params = HashMap<String, String>()
            APIUtil.setUserToken(params, user)
            API.getTags(params, object : ApiNoopCallback<APIRes.GetTags>() {
                override fun onResponse(res: APIRes.GetTags) {
                    val offered = res.tags
                    val picked = current().filter { state -> state.isChecked }.map { state -> state.tag }
                    tagStates.postValue(offered.map { TagState(it, it in picked) } +
                        current().filter { state -> state.tag !in offered })
                }
            })
        }
    }

    private fun current(): List<TagState> = tagStates.value.orEmpty()

    private fun update(states: List<TagState>) {
        tagStates.value = states
    }

    /**
     * Picks [tags], adding the ones not offered yet.
     */
    fun addCheckedTags(tags: List<String>?) {
        tags?.forEach { checkTag(it) }
    }

    fun checkTag(tag: String) {
        val states = current()
        update(if (states.any { it.tag == tag }) {
            states.map { if (it.tag == tag) it.copy(isChecked = true) else it }
        } else {
            states + TagState(tag, true)
        })
    }

    fun clearTag(tag: String) {
        update(current().map { if (it.tag == tag) it.copy(isChecked = false) else it })
    }

    fun clearAllTags() {
        update(current().map { it.copy(isChecked = false) })
    }

    /**
     * Sends the picked tags as the group's tags, comma-separated.
     */
    fun postTags(groupUid: String, callback: API.APICallback<APIRes.PostGroupTags>) {
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        params["tags"] = current().filter { it.isChecked }.joinToString(",") { it.tag }
        API.postGroupTags(params, callback)
    }
}
