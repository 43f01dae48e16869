/*
 * Firestore-mapped value holding a popup flag, a message, a url and a probability, which defaults
 * to 1.
 */
package com.melvodor.nakamap.model

data class CustomizedGame(
    @JvmField val isPopup: Boolean = false,
    val message: String = "",
    val url: String = "",
    val probability: Float = 1f): FirestoreModelValue(){
  /**
   * Equality and hashing use only uid, so two games with the same id are equal even when their
   * other fields differ.
   */
  override fun equals(other: Any?): Boolean {
    return other is CustomizedGame && uid == other.uid
  }

  override fun hashCode() = uid.hashCode()
  override fun toString(): String {
    return "CustomizedGame(isPopup=$isPopup, message=$message, url=$url, probability=$probability)"
  }
}
