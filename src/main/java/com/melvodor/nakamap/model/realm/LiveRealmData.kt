/*
 * Exposes RealmResults as LiveData, listening for Realm changes only while it is observed.
 */
package com.melvodor.nakamap.model.realm

import androidx.lifecycle.LiveData
import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

class LiveRealmData<T : RealmModel> internal constructor(private val results: RealmResults<T>) : LiveData<RealmResults<T>>() {

    private val listener = RealmChangeListener<RealmResults<T>> {
        value = it
    }

    override fun onActive() {
        results.addChangeListener(listener)
        // Pushes the current results at once, because the listener fires only on later changes.
        value = results
    }

    override fun onInactive() {
        results.removeChangeListener(listener)
    }
}
