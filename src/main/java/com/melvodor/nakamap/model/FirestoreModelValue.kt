/*
 * Base for Firestore values. uid is excluded from the stored fields and is set afterwards by
 * withId, which returns this same object cast to the requested subtype.
 */
package com.melvodor.nakamap.model

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
open class FirestoreModelValue {
  @field:Exclude
  var uid: String = ""

  fun <T : FirestoreModelValue> withId(id: String): T {
    uid = id
    return this as T
  }
}
