/*
 * Realm row recording when one stamp was last used, with the stamp's uid as its key.
 */
package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * When a stamp was last used.
 */
public class StampHistoryEntity extends RealmObject {

	/**
	 * Because the stamp uid is the key, each stamp has one row, which holds only its latest use.
	 */
	@PrimaryKey
	private String uid;
	private long lastUsedAt;

	public StampHistoryEntity() {
	}

	public StampHistoryEntity(String uid, long lastUsedAt) {
		this.uid = uid;
		this.lastUsedAt = lastUsedAt;
	}

	public String getUid() {
		return uid;
	}

	public long getLastUsedAt() {
		return lastUsedAt;
	}
}
