/*
 * Saves, reads and deletes user rows in the local Realm by their uid, converting between UserValue
 * and UserEntity with UserFormatter.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.entity.UserEntity;
import com.melvodor.libnakamap.formatter.UserFormatter;
import com.melvodor.libnakamap.value.UserValue;

import io.realm.Realm;

public class UserProvider extends TransactionRealmRegister {

	public void setUser(UserValue item) {
		try (Realm instance = getRealm()) {
			instance.executeTransaction(realm -> realm.insertOrUpdate(UserFormatter.convertToEntity(item)));
		}
	}

	public UserValue getUser(String userId) {
		try (Realm realm = getRealm()) {
			// The row is converted before the Realm closes, and findFirst gives null when no user
			// has this uid.
			return UserFormatter.convertToValue(realm.where(UserEntity.class).equalTo("uid", userId).findFirst());
		}
	}

	public void deleteUser(String userId) {
		try (Realm instance = getRealm()) {
			// Every row with this uid is removed in one transaction, and when none matches the
			// call does nothing.
			instance.executeTransaction(realm ->
											  realm.where(UserEntity.class).equalTo("uid", userId).findAll().deleteAllFromRealm()
			);
		}
	}

	@Override
	public void deleteEntity() {
		try (Realm instance = getRealm()) {
			instance.executeTransaction(realm -> realm.delete(UserEntity.class));
		}
	}
}
