package com.melvodor.libnakamap.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The groups a user has pinned to the top of the group list, in the order they were pinned.
 */
public class PinnedGroupEntity extends RealmObject {

	@PrimaryKey
	private String userUid;

	private RealmList<String> groupUidList;

	public PinnedGroupEntity() {
	}

	public PinnedGroupEntity(String userUid, RealmList<String> groupUidList) {
		this.userUid = userUid;
		this.groupUidList = groupUidList;
	}

	public String getUserUid() {
		return userUid;
	}

	public RealmList<String> getGroupUidList() {
		return groupUidList;
	}
}
