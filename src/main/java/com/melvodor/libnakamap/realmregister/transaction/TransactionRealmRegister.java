package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.realmregister.helper.RealmConfigurationFactory;

import io.realm.Realm;

/**
 * Base of the providers that keep one kind of server data in the transaction Realm.
 */
public abstract class TransactionRealmRegister {

	/**
	 * Opens a new Realm on the transaction configuration; the caller closes it.
	 */
	protected Realm getRealm() {
		return Realm.getInstance(RealmConfigurationFactory.getConfiguration(RealmConfigurationFactory.DataType.TRANSACTION));
	}

	/**
	 * Removes every stored row of this provider's kind.
	 */
	public abstract void deleteEntity();
}
