/*
 * Links asset rows to an upload task id in the local Realm so that the assets of one upload can be
 * saved, listed and cleared together. Each asset is wrapped in an UploadAssetEntity that holds the
 * task id and the converted asset entity, and reads unwrap it back to an AssetValue.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.entity.UploadAssetEntity;
import com.melvodor.libnakamap.formatter.AssetFormatter;
import com.melvodor.libnakamap.value.AssetValue;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import timber.log.Timber;

public class UploadAssetProvider extends TransactionRealmRegister {

	public void setUploadAsset(long task, AssetValue item) {
		if (item == null) {
			return;
		}

		// The asset is converted before the Realm opens, and each call inserts a new wrapper row.
		final UploadAssetEntity assetEntity = new UploadAssetEntity(task, AssetFormatter.convertToEntity(item));
		try (Realm r = getRealm()) {
			r.executeTransaction(realm -> realm.insert(assetEntity));
		}
	}

	public List<AssetValue> getUploadAssetList(long task) {
		final List<AssetValue> assetValueList = new ArrayList<>();

		try (Realm realm = getRealm()) {
			RealmResults<UploadAssetEntity> assetEntityList = realm.where(UploadAssetEntity.class).equalTo("uploadTaskId", task).findAll();
			// An empty result leaves the list empty; the method returns a list, not null, in every
			// case.
			if (CollectionUtils.isNotEmpty(assetEntityList)) {
				for (UploadAssetEntity assetEntity : assetEntityList) {
					assetValueList.add(AssetFormatter.convertToValue(assetEntity.getAsset()));
				}
			}
		}

		return assetValueList;
	}

	public void deleteUploadAsset(long task) {
		try (Realm r = getRealm()) {
		r.executeTransaction(realm ->
										  {
											  realm.where(UploadAssetEntity.class).equalTo("uploadTaskId", task).findAll().deleteAllFromRealm();
											  // Logs the number of rows left across all tasks; the
											  // count is read inside the transaction, so it
											  // already reflects the delete.
											  Timber.d("%s", realm.where(UploadAssetEntity.class).count());
										  }
		);
		}
	}

	@Override
	public void deleteEntity() {
		try (Realm r = getRealm()) {
			r.executeTransaction(realm -> realm.delete(UploadAssetEntity.class));
		}
	}


}
