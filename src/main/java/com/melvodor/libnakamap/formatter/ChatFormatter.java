/*
 * Converts a group's chats into ChatEntity rows and back, serializing each ChatValue with
 * ValueBytes.
 */
package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.ChatEntity;
import com.melvodor.libnakamap.value.ChatValue;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ChatFormatter {

	public static List<ChatEntity> convertToEntityList(String groupId, List<ChatValue> values) {
		final List<ChatEntity> entities = new ArrayList<>();
		for (ChatValue value : values) {
			// The key is group id, colon, chat id, which is the per-group key that ChatEntity's
			// primary key depends on.
			entities.add(new ChatEntity(groupId + ":" + value.getId(), groupId, ValueBytes.toBytes(value)));
		}
		return entities;
	}

	/**
	 * The chats of the group, in the order they were stored.
	 */
	public static List<ChatValue> convertToValueList(String groupUid, RealmResults<ChatEntity> entities) {
		// Each row's bytes are deserialized in the order the given results come in.
		final List<ChatValue> values = new ArrayList<>();
		for (ChatEntity entity : entities) {
			values.add(ValueBytes.fromBytes(entity.getValue()));
		}
		return values;
	}
}
