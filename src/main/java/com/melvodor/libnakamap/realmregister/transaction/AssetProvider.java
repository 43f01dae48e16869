/*
 * Stores, reads and removes asset rows in the local Realm, filtered by a chat id. Each call opens
 * its own Realm through getRealm and closes it with try-with-resources. Values are converted to
 * entities before a write, and entities are converted back to values before the Realm closes.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.entity.AssetEntity;
import com.melvodor.libnakamap.formatter.AssetFormatter;
import com.melvodor.libnakamap.value.AssetValue;

import io.realm.Realm;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AssetProvider extends TransactionRealmRegister {

	public void setAssetList(String chatId, String baseDate, List<AssetValue> assetValueList) {
		// An empty or null list returns before any Realm is opened, so no empty transaction runs.
		if (CollectionUtils.isEmpty(assetValueList)) {
			return;
		}

		final List<AssetEntity> assetEntityList = AssetFormatter.convertToEntityList(chatId, baseDate, assetValueList);
		try (Realm realmInstance = getRealm()) {
			realmInstance.executeTransaction(realm -> realm.insertOrUpdate(assetEntityList));
		}
	}

	public List<AssetValue> getAssetList(String chatId) {
		try (Realm realm = getRealm()) {
			// Conversion must finish inside the try block, because the managed results can no
			// longer be read once the Realm closes.
			return AssetFormatter.convertToValueList(realm.where(AssetEntity.class).equalTo("chatId", chatId).findAll());
		}

	}

	public void deleteAsset(String chatId) {
		// Every asset row for the chat is removed in one transaction, and a chat with no rows
		// makes this a no-op.
		try (Realm realmInstance = getRealm()) {
			realmInstance.executeTransaction(realm ->
											  realm.where(AssetEntity.class).equalTo("chatId", chatId).findAll().deleteAllFromRealm()
			);
		}
	}

	@Override
	public void deleteEntity() {
		try (Realm realmInstance = getRealm()) {
			realmInstance.executeTransaction(realm -> realm.delete(AssetEntity.class));
		}
	}
}
