package com.melvodor.nakamap.model.firebase.firestore

import android.app.Activity
import com.google.firebase.firestore.FirebaseFirestore
import com.melvodor.nakamap.model.CustomizedGame

/**
 * Documents read from Cloud Firestore.
 */
object Firestore {
    private const val COLLECTION_CUSTOMIZED_GAMES = "customized_games"

    /**
     * Reads the game's document; the listener runs while the activity lives, and only when the
     * document exists.
     */
    @JvmStatic
    fun fetchCustomizedGame(gameUid: String, activity: Activity, listener: OnFetchCustomizedGameListener) {
        FirebaseFirestore.getInstance().collection(COLLECTION_CUSTOMIZED_GAMES).document(gameUid).get()
                .addOnSuccessListener(activity) { snapshot ->
                    snapshot.toObject(CustomizedGame::class.java)?.let {
                        listener.onFetch(it.withId(snapshot.id))
                    }
                }
    }

    fun interface OnFetchCustomizedGameListener {
        fun onFetch(customizedGame: CustomizedGame)
    }
}
