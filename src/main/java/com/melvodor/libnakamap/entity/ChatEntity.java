/*
 * Realm row for one chat, with the chat's value kept as serialized bytes next to the uid of its
 * group.
 */
package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cached chat of a group: the value as received.
 */
public class ChatEntity extends RealmObject {

	/**
	 * ChatFormatter builds this key as group id, colon, chat id, so it is unique within each
	 * group.
	 */
	@PrimaryKey
	private String id;
	private String groupUid;
	private byte[] value;

	public ChatEntity() {
	}

	public ChatEntity(String id, String groupUid, byte[] value) {
		this.id = id;
		this.groupUid = groupUid;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getGroupUid() {
		return groupUid;
	}

	public byte[] getValue() {
		return value;
	}
}
