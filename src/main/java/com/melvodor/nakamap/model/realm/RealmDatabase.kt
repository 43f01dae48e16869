/*
 * Opens a Realm with the TRANSACTION configuration; each instance returned must be closed by its
 * caller.
 */
package com.melvodor.nakamap.model.realm

import com.melvodor.libnakamap.realmregister.helper.RealmConfigurationFactory
import io.realm.Realm

object RealmDatabase {

    fun getInstance(): Realm {
        return Realm.getInstance(RealmConfigurationFactory.getConfiguration(RealmConfigurationFactory.DataType.TRANSACTION))
    }
}
