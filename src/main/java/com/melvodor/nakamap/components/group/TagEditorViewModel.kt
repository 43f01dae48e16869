/*
 * Describes tag-editing state and actions for a view model. Default methods forward each action
 * straight to the repository the implementer supplies, so an implementer only provides
 * tagEditorRepository and tagStates.
 */
package com.melvodor.nakamap.components.group

import androidx.lifecycle.LiveData
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.model.group.TagEditorRepository

interface TagEditorViewModel {
    val tagEditorRepository: TagEditorRepository
    val tagStates: LiveData<List<TagEditorRepository.TagState>>

    fun addCheckedTags(tags: List<String>?) = tagEditorRepository.addCheckedTags(tags)
    fun checkTag(tag: String) = tagEditorRepository.checkTag(tag)
    fun clearTag(tag: String) = tagEditorRepository.clearTag(tag)
    fun clearAllTags() = tagEditorRepository.clearAllTags()
    /**
     * The outcome is delivered only through callback; this method returns whatever the repository
     * call returns.
     */
    fun postTags(groupUid: String, callback: API.APICallback<APIRes.PostGroupTags>) =
        tagEditorRepository.postTags(groupUid, callback)
}
