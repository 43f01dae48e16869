package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cached group as one user sees it, one row per group and user. It keeps the group both as
 * the group screens read it (a GroupValue) and as lists read it (a GroupDetailValue), and the
 * fields that the screens watch.
 */
public class GroupEntity extends RealmObject {

	@PrimaryKey
	private String id;
	private String uid;
	private String userUid;
	private String name;
	private String type;
	private boolean isPublic;
	private boolean approval;
	private boolean archived;
	private boolean joined;
	private int memberCount;
	private byte[] game;
	private GroupPermissionEntity permission;
	private byte[] groupValue;
	private byte[] groupDetailValue;

	public GroupEntity() {
	}

	public GroupEntity(String uid, String userUid, String name, String type, boolean isPublic, boolean approval,
					   boolean archived, boolean joined, int memberCount, byte[] game, GroupPermissionEntity permission,
					   byte[] groupValue, byte[] groupDetailValue) {
		this.id = uid + ":" + userUid;
		this.uid = uid;
		this.userUid = userUid;
		this.name = name;
		this.type = type;
		this.isPublic = isPublic;
		this.approval = approval;
		this.archived = archived;
		this.joined = joined;
		this.memberCount = memberCount;
		this.game = game;
		this.permission = permission;
		this.groupValue = groupValue;
		this.groupDetailValue = groupDetailValue;
	}

	public String getUid() {
		return uid;
	}

	public String getUserUid() {
		return userUid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public boolean isApproval() {
		return approval;
	}

	/**
	 * Whether the user has applied to join and waits for the leader's approval.
	 */
	public boolean isApplying() {
		return "applying".equals(type);
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isJoined() {
		return joined;
	}

	public int getMemberCount() {
		return memberCount;
	}

	/**
	 * The group's game (a GameValue, serialized), or null for a group without one.
	 */
	public byte[] getGame() {
		return game;
	}

	public GroupPermissionEntity getPermission() {
		return permission;
	}

	public byte[] getGroupValue() {
		return groupValue;
	}

	public byte[] getGroupDetailValue() {
		return groupDetailValue;
	}
}
