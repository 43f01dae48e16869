/*
 * Stores the stamp catalogue and a capped, time-stamped history of used stamps in the local Realm.
 * setStampList writes the whole set and then records the fetch time in AccountDatastore.
 * setStampHistory trims the oldest history rows to make room and adds one entry per use, and
 * getStampHistoryList resolves history entries, newest first, to their item rows. deleteEntity
 * clears sets, items and history in one transaction.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.entity.StampHistoryEntity;
import com.melvodor.libnakamap.entity.StampItemEntity;
import com.melvodor.libnakamap.entity.StampSetEntity;
import com.melvodor.libnakamap.formatter.StampFormatter;
import com.melvodor.libnakamap.value.StampValue;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * スタンプLocal DB操作
 */
public class StampProvider extends TransactionRealmRegister {

	/**
	 * Upper bound on the history rows kept by setStampHistory.
	 */
	private static final int MAX_HISTORY_COUNT = 30;

	public void setStampList(List<StampValue> valueList) {
		try (Realm stampRealm = getRealm()) {
			stampRealm.executeTransaction(realm -> realm.insertOrUpdate(StampFormatter.convertToEntity(valueList)));
		}
		// Runs only after the transaction commits, so a failed write leaves the previous update
		// time in place.
		AccountDatastore.setKKValue("UPDATE_AT", "GET_STAMPS", System.currentTimeMillis());
	}

	public List<StampValue> getStampList() {
		try (Realm realm = getRealm()) {
			return StampFormatter.convertToValueSet(realm.where(StampSetEntity.class).findAll());
		}
	}

	/**
	 * スタンプヒストリを履歴に保存する
	 *
	 * @param stampId スタンプID
	 */
	public void setStampHistory(final String stampId) {
		try (Realm stampRealm = getRealm()) {
		stampRealm.executeTransaction(realm -> {
			// 現在のレコード数を取得
			long config = realm.where(StampHistoryEntity.class).count();
			// MAX_COUNTを超える場合は古いものから消す
			if (MAX_HISTORY_COUNT <= config) {
				final RealmResults<StampHistoryEntity> configs = realm.where(StampHistoryEntity.class).findAll().sort("lastUsedAt", Sort.ASCENDING);
				// Deletes count minus MAX plus one of the oldest rows so the insert below lands
				// exactly on the cap: with 30 rows one is removed and the new entry brings it back
				// to 30, and with 32 rows three are removed.
				for (int i = 0; i <= config - MAX_HISTORY_COUNT; i++) {
					configs.deleteFirstFromRealm();
				}
			}
			realm.insertOrUpdate(new StampHistoryEntity(stampId, System.currentTimeMillis()));
		});
		}
	}

	/**
	 * 履歴に保存されているスタンプリストを取り出す
	 *
	 * @return スタンプリスト
	 */
	public List<StampValue.Item> getStampHistoryList() {
		final Realm realm = getRealm();
		final RealmResults<StampHistoryEntity> stampHistoryList = realm.where(StampHistoryEntity.class)
				.greaterThan("lastUsedAt", 0)
				.findAll()
				.sort("lastUsedAt", Sort.DESCENDING);

		final List<StampItemEntity> itemEntityList = new ArrayList<>();

		// Each history uid is matched to its item row, so the result keeps the history's
		// newest-first order.
		for (StampHistoryEntity stampHistory : stampHistoryList) {
			itemEntityList.add(realm
					.where(StampItemEntity.class)
					.equalTo("uid", stampHistory.getUid())
					.findFirst());
		}

		final List<StampValue.Item> itemList = StampFormatter.convertToValueFromItem(itemEntityList);
		// The Realm is closed only after conversion, because the managed item rows cannot be read
		// once it is closed.
		realm.close();
		return itemList;
	}

	@Override
	public void deleteEntity() {
		try (Realm stampRealm = getRealm()) {
		stampRealm.executeTransaction(realm -> {
			realm.delete(StampSetEntity.class);
			realm.delete(StampItemEntity.class);
			realm.delete(StampHistoryEntity.class);
		});
		}

	}
}
