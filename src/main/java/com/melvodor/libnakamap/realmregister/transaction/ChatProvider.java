/*
 * Writes chat rows for a group to the local Realm, and reads or deletes them by the groupUid
 * field. Each write goes through insertOrUpdate inside a transaction, so rows whose primary key is
 * already stored are updated.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.entity.ChatEntity;
import com.melvodor.libnakamap.formatter.ChatFormatter;
import com.melvodor.libnakamap.value.ChatValue;

import io.realm.Realm;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ChatProvider extends TransactionRealmRegister {

	public void setChat(String groupId, List<ChatValue> chatList) {
		// A null or empty list returns before a Realm is opened.
		if (CollectionUtils.isEmpty(chatList)) {
			return;
		}

		final List<ChatEntity> chatEntityList = ChatFormatter.convertToEntityList(groupId, chatList);
		try (Realm db = getRealm()) {
			db.executeTransaction(realm -> realm.insertOrUpdate(chatEntityList));
		}
	}

	public List<ChatValue> getChat(String groupUid) {
		try (Realm realm = getRealm()) {
			// The group uid is both the query filter and an argument to the converter, and the
			// list is built before the Realm closes.
			return ChatFormatter.convertToValueList(groupUid, realm.where(ChatEntity.class)
					.equalTo("groupUid", groupUid).findAll());
		}
	}

	public void deleteChat(String groupId) {
		try (Realm db = getRealm()) {
			db.executeTransaction(realm ->
										  realm.where(ChatEntity.class).equalTo("groupUid", groupId).findAll().deleteAllFromRealm()
			);
		}
	}

	@Override
	public void deleteEntity() {
		try (Realm db = getRealm()) {
			db.executeTransaction(realm -> realm.delete(ChatEntity.class));
		}
	}
}
