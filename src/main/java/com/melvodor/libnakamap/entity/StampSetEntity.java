/*
 * Realm row for one stamp set, keeping the set's serialized value together with links to the
 * StampItemEntity rows of its stamps.
 */
package com.melvodor.libnakamap.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A stored stamp set, with its stamps: the value as received.
 */
public class StampSetEntity extends RealmObject {

	@PrimaryKey
	private String uid;
	private RealmList<StampItemEntity> items;
	/**
	 * The whole set as serialized bytes, while each of its stamps also has its own row in items.
	 */
	private byte[] value;

	public StampSetEntity() {
	}

	public StampSetEntity(String uid, RealmList<StampItemEntity> items, byte[] value) {
		this.uid = uid;
		this.items = items;
		this.value = value;
	}

	public String getUid() {
		return uid;
	}

	public RealmList<StampItemEntity> getItems() {
		return items;
	}

	public byte[] getValue() {
		return value;
	}
}
