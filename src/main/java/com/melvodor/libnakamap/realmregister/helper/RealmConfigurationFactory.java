package com.melvodor.libnakamap.realmregister.helper;

import io.realm.RealmConfiguration;

/**
 * The Realm configurations of the app, one per kind of data.
 */
public class RealmConfigurationFactory {

	public enum DataType {
		/**
		 * The cache of server data: users, groups, chats, assets, stamps and upload tasks.
		 */
		TRANSACTION("transaction.realm");

		private final RealmConfiguration mConfiguration;

		DataType(String fileName) {
			mConfiguration = new RealmConfiguration.Builder().name(fileName).build();
		}
	}

	public static RealmConfiguration getConfiguration(DataType dataType) {
		return dataType.mConfiguration;
	}
}
