/*
 * A settings ViewModel whose tag-editing members all come from a delegated TagEditorViewModelImpl.
 */
package com.melvodor.nakamap.activity.chat

import androidx.lifecycle.ViewModel
import com.melvodor.nakamap.components.group.TagEditorViewModel
import com.melvodor.nakamap.components.group.TagEditorViewModelImpl

class ChatGroupSettingsViewModel : ViewModel(),
    TagEditorViewModel by TagEditorViewModelImpl()
