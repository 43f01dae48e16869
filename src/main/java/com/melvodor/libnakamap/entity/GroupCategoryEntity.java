/*
 * Realm row for one group category, which GroupCategoryFormatter builds from a CategoryValue and
 * reads back by turning each linked group row into a GroupDetailValue.
 */
package com.melvodor.libnakamap.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A stored group category (the user's public or private groups) with its groups.
 */
public class GroupCategoryEntity extends RealmObject {

	/**
	 * The category type is the key rather than its id, so there is at most one row per type.
	 */
	@PrimaryKey
	private String type;
	private String id;
	private String title;
	/**
	 * Kept as received, and handed back unchanged in the CategoryValue when the row is read.
	 */
	private String nextPage;
	private RealmList<GroupEntity> groups;

	public GroupCategoryEntity() {
	}

	public GroupCategoryEntity(String type, String id, String title, String nextPage, RealmList<GroupEntity> groups) {
		this.type = type;
		this.id = id;
		this.title = title;
		this.nextPage = nextPage;
		this.groups = groups;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getNextPage() {
		return nextPage;
	}

	public RealmList<GroupEntity> getGroups() {
		return groups;
	}
}
