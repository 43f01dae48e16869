package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cached chat asset: the value as received, by chat and the date it was listed for.
 */
public class AssetEntity extends RealmObject {

	@PrimaryKey
	private String id;
	private String chatId;
	private String baseDate;
	private byte[] value;

	public AssetEntity() {
	}

	public AssetEntity(String id, String chatId, String baseDate, byte[] value) {
		this.id = id;
		this.chatId = chatId;
		this.baseDate = baseDate;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getChatId() {
		return chatId;
	}

	public String getBaseDate() {
		return baseDate;
	}

	public byte[] getValue() {
		return value;
	}
}
