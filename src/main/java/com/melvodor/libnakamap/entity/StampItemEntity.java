package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A stamp of a stored stamp set: the value as received.
 */
public class StampItemEntity extends RealmObject {

	@PrimaryKey
	private String uid;
	private byte[] value;

	public StampItemEntity() {
	}

	public StampItemEntity(String uid, byte[] value) {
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
