package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What a user may do in a group: "join" is whether the user may join it.
 */
public class GroupPermissionEntity extends RealmObject {

	@PrimaryKey
	private String id;
	private String groupUid;
	private String userUid;
	private boolean join;

	public GroupPermissionEntity() {
	}

	public GroupPermissionEntity(String id, String groupUid, String userUid, boolean join) {
		this.id = id;
		this.groupUid = groupUid;
		this.userUid = userUid;
		this.join = join;
	}

	public String getId() {
		return id;
	}

	public String getGroupUid() {
		return groupUid;
	}

	public String getUserUid() {
		return userUid;
	}

	public boolean isJoin() {
		return join;
	}
}
