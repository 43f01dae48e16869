/*
 * Supplies a fresh TagEditorRepository per instance and exposes that repository's own tagStates
 * LiveData, so repository updates reach observers directly.
 */
package com.melvodor.nakamap.components.group

import androidx.lifecycle.MediatorLiveData
import com.melvodor.nakamap.model.group.TagEditorRepository

class TagEditorViewModelImpl : TagEditorViewModel {

    override val tagEditorRepository = TagEditorRepository()

    override val tagStates: MediatorLiveData<List<TagEditorRepository.TagState>> =
        tagEditorRepository.tagStates
}
