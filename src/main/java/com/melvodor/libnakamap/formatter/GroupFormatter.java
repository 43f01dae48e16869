package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.GroupEntity;
import com.melvodor.libnakamap.entity.GroupPermissionEntity;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;

import java.util.Arrays;
import java.util.List;

/**
 * A group is stored both as a GroupValue and as a GroupDetailValue: what one of them tells of the
 * group is put into the stored other one, so either reads back up to date.
 */
public class GroupFormatter {

	/**
	 * The types of a group that the user is a member of: joined, or joined by an invitation.
	 */
	private static final List<String> JOINED_TYPES = Arrays.asList("joined", "invited");

	public static GroupEntity convertToEntity(String userUid, GroupEntity stored, GroupValue value) {
		return convertToEntity(userUid, value, merge(convertToGroupDetailValue(stored), value));
	}

	public static GroupEntity convertToEntity(String userUid, GroupEntity stored, GroupDetailValue value) {
		return convertToEntity(userUid, merge(convertToGroupValue(stored), value), value);
	}

	public static GroupValue convertToGroupValue(GroupEntity entity) {
		return entity == null ? null : ValueBytes.fromBytes(entity.getGroupValue());
	}

	public static GroupDetailValue convertToGroupDetailValue(GroupEntity entity) {
		return entity == null ? null : ValueBytes.fromBytes(entity.getGroupDetailValue());
	}

	private static GroupEntity convertToEntity(String userUid, GroupValue group, GroupDetailValue detail) {
		final String uid = detail.getUid();
		// A public group that the user is not in may be joined (at once, or by an application where
		// it needs approval).
		final GroupPermissionEntity permission = new GroupPermissionEntity(uid + ":" + userUid, uid, userUid,
				detail.isPublic() && !detail.isJoined());
		return new GroupEntity(uid, userUid, detail.getName(), detail.getType(), detail.isPublic(), detail.isApproval(),
				detail.isArchived(), detail.isJoined(), detail.getTotalUsers(), ValueBytes.toBytes(detail.getGameValue()),
				permission, ValueBytes.toBytes(group), ValueBytes.toBytes(detail));
	}

	private static GroupDetailValue merge(GroupDetailValue detail, GroupValue group) {
		final GroupDetailValue.GroupDetailValueBuilder builder = (detail != null ? detail.toBuilder() : GroupDetailValue.builder())
				.uid(group.getUid())
				.name(group.getName())
				.icon(group.getIcon())
				.wallpaper(group.getWallpaper())
				.streamHost(group.getStreamHost())
				.archived(group.isArchived())
				.totalUsers(group.getMemberCount());
		if (group.getType() != null) {
			builder.type(group.getType()).joined(JOINED_TYPES.contains(group.getType()));
		}
		final GroupValue.GroupInfoValue info = group.getInfo();
		if (info != null) {
			builder.description(info.getDescription())
					.tags(info.getTags())
					.isPublic(info.isPublic())
					.approval(info.isApproval())
					.permission(info.getPermission());
		}
		return builder.build();
	}

	private static GroupValue merge(GroupValue group, GroupDetailValue detail) {
		final GroupValue.GroupInfoValue info = group != null && group.getInfo() != null ? group.getInfo() : new GroupValue.GroupInfoValue();
		final GroupValue.GroupValueBuilder builder = (group != null ? group.toBuilder() : GroupValue.builder())
				.uid(detail.getUid())
				.name(detail.getName())
				.icon(detail.getIcon())
				.wallpaper(detail.getWallpaper())
				.streamHost(detail.getStreamHost())
				.archived(detail.isArchived())
				.memberCount(detail.getTotalUsers())
				.info(info.toBuilder()
						.uid(detail.getUid())
						.name(detail.getName())
						.icon(detail.getIcon())
						.description(detail.getDescription())
						.wallpaper(detail.getWallpaper())
						.tags(detail.getTags())
						.isPublic(detail.isPublic())
						.approval(detail.isApproval())
						.permission(detail.getPermission())
						.build());
		if (detail.getType() != null) {
			builder.type(detail.getType());
		}
		return builder.build();
	}
}
