/*
 * Creates, reads and deletes upload task rows in the local Realm, numbering new tasks from the
 * largest stored uid. setUploadTask builds the entity with getNextUid, inserts it and returns that
 * uid. getUploadTask and deleteUploadTask take that same uid as their key.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.entity.UploadTaskEntity;
import com.melvodor.libnakamap.formatter.UploadTaskFormatter;
import com.melvodor.libnakamap.value.UploadValue;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class UploadTaskProvider extends TransactionRealmRegister {

	public long setUploadTask(String chatId, String task, int state, String url, boolean multiUpload) {
		// The uid is fixed before the insert transaction opens, using a separate Realm that
		// getNextUid opens and closes.
		UploadTaskEntity uploadTaskEntity = new UploadTaskEntity(getNextUid(), chatId, task, state, url, multiUpload);
		try (Realm instance = getRealm()) {
			instance.executeTransaction(realm -> realm.insert(uploadTaskEntity));
		}
		// Read from the unmanaged entity passed to insert, so it is still available after the
		// Realm has closed.
		return uploadTaskEntity.getUid();
	}

	public List<UploadValue> getUploadTask(int task) {
		final List<UploadValue> uploadValueList = new ArrayList<>();

		try (Realm realm = getRealm()) {
			// Matches on uid, so the list normally holds at most one task, and it is empty when
			// none matches.
			RealmResults<UploadTaskEntity> uploadTaskEntityList = realm.where(UploadTaskEntity.class).equalTo("uid", task).findAll();
			if (CollectionUtils.isNotEmpty(uploadTaskEntityList)) {
				for (UploadTaskEntity uploadTaskEntity : uploadTaskEntityList) {
					UploadValue uploadValue = UploadTaskFormatter.convertToUploadValue(uploadTaskEntity);
					uploadValueList.add(uploadValue);
				}
			}
		}

		return uploadValueList;
	}

	public void deleteUploadTask(int task) {
		try (Realm instance = getRealm()) {
			instance.executeTransaction(realm ->
											realm.where(UploadTaskEntity.class).equalTo("uid", task).findAll().deleteAllFromRealm()
			);
		}
	}

	@Override
	public void deleteEntity() {
		try (Realm instance = getRealm()) {
			instance.executeTransaction(realm -> realm.delete(UploadTaskEntity.class));
		}
	}

	private int getNextUid() {
		try (Realm realm = getRealm()) {
			final Number currentIdNum = realm.where(UploadTaskEntity.class).max("uid");
			// An empty table makes max return null, so numbering starts at 1; if the largest
			// stored uid is 7, the next uid is 8.
			return currentIdNum != null ? currentIdNum.intValue() + 1 : 1;
		}
	}
}
