/*
 * Converts group categories between CategoryValue and GroupCategoryEntity; the caller passes in
 * the group rows to link, and reading back rebuilds the value from those rows through
 * GroupFormatter.
 */
package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.GroupCategoryEntity;
import com.melvodor.libnakamap.entity.GroupEntity;
import com.melvodor.libnakamap.value.CategoryValue;
import com.melvodor.libnakamap.value.GroupDetailValue;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class GroupCategoryFormatter {

	/**
	 * The groups must already be GroupEntity rows, and only the category's own fields come from
	 * value.
	 */
	public static GroupCategoryEntity convertToEntity(CategoryValue value, RealmList<GroupEntity> groups) {
		return new GroupCategoryEntity(value.getType(), value.getId(), value.getTitle(), value.getNextPage(), groups);
	}

	public static CategoryValue convertToValue(GroupCategoryEntity entity) {
		if (entity == null) {
			return null;
		}
		// Each linked row becomes its stored GroupDetailValue, in the order of the list.
		final List<GroupDetailValue> groups = new ArrayList<>();
		for (GroupEntity group : entity.getGroups()) {
			groups.add(GroupFormatter.convertToGroupDetailValue(group));
		}
		return CategoryValue.builder()
				.id(entity.getId())
				.type(entity.getType())
				.title(entity.getTitle())
				.nextPage(entity.getNextPage())
				.groupDetails(groups)
				.build();
	}
}
