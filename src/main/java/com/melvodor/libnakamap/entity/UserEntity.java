/*
 * Realm row holding one user's serialized value, keyed by the user's uid, so each user has at most
 * one row.
 */
package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cached user: the value as received.
 */
public class UserEntity extends RealmObject {

	@PrimaryKey
	private String uid;
	private byte[] value;

	public UserEntity() {
	}

	public UserEntity(String uid, byte[] value) {
		this.uid = uid;
		this.value = value;
	}

	public String getUid() {
		return uid;
	}

	public byte[] getValue() {
		return value;
	}
}
