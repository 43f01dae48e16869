/*
 * Converts between AssetValue and AssetEntity by serializing each value into the entity's bytes
 * with ValueBytes and reading it back; rows tied to a chat get a per-chat key, and upload rows get
 * none.
 */
package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.AssetEntity;
import com.melvodor.libnakamap.value.AssetValue;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class AssetFormatter {

	public static List<AssetEntity> convertToEntityList(String chatId, String baseDate, List<AssetValue> values) {
		final List<AssetEntity> entities = new ArrayList<>();
		for (AssetValue value : values) {
			// The key is chat id, colon, asset uid, so the same asset in two chats makes two rows,
			// and every row from one call shares the same baseDate.
			entities.add(new AssetEntity(chatId + ":" + value.getUid(), chatId, baseDate, ValueBytes.toBytes(value)));
		}
		return entities;
	}

	public static List<AssetValue> convertToValueList(RealmResults<AssetEntity> entities) {
		final List<AssetValue> values = new ArrayList<>();
		for (AssetEntity entity : entities) {
			values.add(convertToValue(entity));
		}
		return values;
	}

	/**
	 * An asset of no chat yet, as an upload task holds it.
	 */
	public static AssetEntity convertToEntity(AssetValue value) {
		return new AssetEntity(null, null, null, ValueBytes.toBytes(value));
	}

	public static AssetValue convertToValue(AssetEntity entity) {
		// A null entity gives null, so a missing row reads as no asset.
		return entity == null ? null : ValueBytes.fromBytes(entity.getValue());
	}
}
