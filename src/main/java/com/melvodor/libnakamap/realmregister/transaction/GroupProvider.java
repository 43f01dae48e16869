/*
 * Keeps group rows in the local Realm, where every lookup and delete filters on both the group uid
 * and the user uid. Both setGroup overloads read the stored row first, let GroupFormatter merge it
 * with the incoming value, and then write the result with insertOrUpdate. getGroupInternal is the
 * shared lookup, and GroupCategoryProvider also calls it with a Realm it has opened.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import android.text.TextUtils;

import com.melvodor.libnakamap.entity.GroupEntity;
import com.melvodor.libnakamap.entity.GroupPermissionEntity;
import com.melvodor.libnakamap.formatter.GroupFormatter;
import com.melvodor.libnakamap.realmregister.helper.RealmHelper;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;

import io.realm.Realm;

public class GroupProvider extends TransactionRealmRegister {

	public void setGroup(GroupValue item, String userUid) {
		if (item == null || TextUtils.isEmpty(item.getUid())) {
			return;
		}

		try (Realm realm = getRealm()) {
			// The stored row is read before the transaction; null means this group and user have
			// no row yet.
			GroupEntity internalEntity = getGroupInternal(realm, item.getUid(), userUid);
			final GroupEntity groupEntity = GroupFormatter.convertToEntity(userUid, internalEntity, item);
			RealmHelper.refreshIfNeed(realm);
			realm.executeTransaction(realm1 -> realm1.insertOrUpdate(groupEntity));
		}
	}

	public void setGroup(GroupDetailValue item, String userUid) {
		if (item == null || TextUtils.isEmpty(item.getUid())) {
			return;
		}

		try (Realm realm = getRealm()) {
			GroupEntity internalEntity = getGroupInternal(realm, item.getUid(), userUid);
			final GroupEntity groupEntity = GroupFormatter.convertToEntity(userUid, internalEntity, item);
			RealmHelper.refreshIfNeed(realm);
			realm.executeTransaction(realm1 -> realm1.insertOrUpdate(groupEntity));
		}
	}

	public GroupValue getGroup(String groupId, String userUid) {
		try (Realm realm = getRealm()) {
			return GroupFormatter.convertToGroupValue(getGroupInternal(realm, groupId, userUid));
		}
	}

	public GroupDetailValue getGroupDetail(String groupId, String userUid) {
		try (Realm realm = getRealm()) {
			return GroupFormatter.convertToGroupDetailValue(getGroupInternal(realm, groupId, userUid));
		}
	}

	public void deleteGroup(String groupId, String userUid) {
		// Group and permission rows for the pair are removed in one transaction, so both deletes
		// commit together or not at all.
		try (Realm realm = getRealm()) {
			realm.executeTransaction(realm1 -> {
				realm1.where(GroupEntity.class).equalTo("uid", groupId).equalTo("userUid", userUid).findAll().deleteAllFromRealm();
				realm1.where(GroupPermissionEntity.class).equalTo("groupUid", groupId).equalTo("userUid", userUid).findAll().deleteAllFromRealm();
			});
		}
	}

	@Override
	public void deleteEntity() {
		// These are two separate transactions, so the group rows are already gone if the
		// permission delete then fails.
		try (Realm realm = getRealm()) {
			realm.executeTransaction(realm1 -> realm1.delete(GroupEntity.class));
			realm.executeTransaction(realm1 -> realm1.delete(GroupPermissionEntity.class));
		}
	}

	/**
	 * Returns the managed row or null; the row can be read only while the caller's Realm stays
	 * open.
	 */
	public GroupEntity getGroupInternal(Realm realm, String groupId, String userUid) {
		return realm.where(GroupEntity.class).equalTo("uid", groupId).equalTo("userUid", userUid).findFirst();
	}
}
