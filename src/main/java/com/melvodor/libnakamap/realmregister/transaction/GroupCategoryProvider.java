/*
 * Saves one category as a single row whose group list merges the incoming group details with the
 * group rows already stored for the user, and reads or deletes categories by their type value.
 * setGroupCategory looks up each stored GroupEntity through GroupProvider.getGroupInternal on its
 * own open Realm, lets GroupFormatter combine it with the detail, then writes the category and its
 * list in one transaction.
 */
package com.melvodor.libnakamap.realmregister.transaction;

import com.melvodor.libnakamap.entity.GroupCategoryEntity;
import com.melvodor.libnakamap.entity.GroupEntity;
import com.melvodor.libnakamap.formatter.GroupCategoryFormatter;
import com.melvodor.libnakamap.formatter.GroupFormatter;
import com.melvodor.libnakamap.type.GroupCategoryType;
import com.melvodor.libnakamap.value.CategoryValue;
import com.melvodor.libnakamap.value.GroupDetailValue;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

public class GroupCategoryProvider extends TransactionRealmRegister {

	public void setGroupCategory(GroupProvider groupProvider, CategoryValue category, String userUid) {
		if (category == null) {
			return;
		}

		final List<GroupDetailValue> groupList = category.getGroupDetails();
		final RealmList<GroupEntity> groupEntityList = new RealmList<>();

		try (Realm realm = getRealm()) {

			// Lookups reuse this open Realm, so each returned entity stays readable while the
			// formatter uses it; a group not stored yet comes back as null from findFirst.
			for (GroupDetailValue groupDetailValue : groupList) {
				GroupEntity internalEntity = groupProvider.getGroupInternal(realm, groupDetailValue.getUid(), userUid);
				groupEntityList.add(GroupFormatter.convertToEntity(userUid, internalEntity, groupDetailValue));
			}

			final GroupCategoryEntity groupCategoryEntity = GroupCategoryFormatter.convertToEntity(category, groupEntityList);
			// Only the category write runs in a transaction; the group lookups above run before it
			// opens.
			realm.executeTransaction(realm1 -> realm1.insertOrUpdate(groupCategoryEntity));
		}
	}

	public CategoryValue getGroupCategory(GroupCategoryType groupCategoryType, String userUid) {
		try (Realm realm = getRealm()) {
			// findFirst returns null when no category has this type, and that null is handed to
			// the converter.
			return GroupCategoryFormatter.convertToValue(
					realm.where(GroupCategoryEntity.class).equalTo("type", groupCategoryType.value).findFirst());
		}
	}

	public void deleteGroupCategory(GroupCategoryType groupCategoryType, String userUid) {
		try (Realm db = getRealm()) {
			db.executeTransaction(realm ->
											  realm.where(GroupCategoryEntity.class).equalTo("type", groupCategoryType.value).findAll().deleteAllFromRealm()
			);
		}
	}

	@Override
	public void deleteEntity() {
		try (Realm db = getRealm()) {
			db.executeTransaction(realm -> realm.delete(GroupCategoryEntity.class));
		}
	}
}
