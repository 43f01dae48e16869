package com.melvodor.nakamap.model.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.nakamap.model.realm.LiveRealmData

/**
 * Model for determine what to show on input area mask.
 * if it's join group mask, send application mask, or cancel application.
 */
object InputAreaMaskModel {
  sealed class InputAreaMask {
    object Join : InputAreaMask()
    object SendApplication : InputAreaMask()
    object CancelApplication : InputAreaMask()
  }

  fun getMask(group: LiveRealmData<GroupEntity>): LiveData<InputAreaMask?> {
    return Transformations.map(group) {
      // Emits null when the Realm result is empty.
      val entity: GroupEntity? = it.first(null)
      when {
        entity == null -> null
        // Order matters: in an approval group, an applying user gets the cancel mask. Testing
        // isApproval alone first would hide this case.
        entity.isApproval && entity.isApplying -> InputAreaMask.CancelApplication
        entity.isApproval -> InputAreaMask.SendApplication
        else -> InputAreaMask.Join
      }
    }
  }
}
