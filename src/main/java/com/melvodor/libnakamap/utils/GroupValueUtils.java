/*
 * Answers questions about groups from their values and keeps the cached copies in
 * TransactionDatastore in step after a change. Each update reads the cached GroupValue and, where
 * the field also lives there, the cached GroupDetailValue. It rebuilds each through toBuilder with
 * the new fields and writes it back, and a copy that is missing is skipped on its own.
 * createInfoBuilder supplies the nested info to patch, so fields kept both on the group and in its
 * info are set in both places.
 */
package com.melvodor.libnakamap.utils;

import android.os.Bundle;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;

import java.util.List;

/**
 * Rules read from group values, and patches of the groups cached in TransactionDatastore after a
 * settings change. A patch of a group that is not cached does nothing.
 */
public class GroupValueUtils {

    /** The group type of groups made through the chat SDK, which this app does not show. */
    private static final String TYPE_CHAT_SDK = "chat_sdk";

    public static String getGroupUid(GroupValue.GroupInfoValue info) {
        return info.getUid();
    }

    /** A public, unarchived group that the current user has not joined. */
    public static boolean canJoinPublicGroup(GroupValue group) {
        // A null group or info, a private group or an archived one is never joinable; the order of
        // the checks keeps the getters off null.
        if (group == null || group.getInfo() == null || !group.getInfo().isPublic() || group.isArchived()) {
            return false;
        }
        // With no cached detail the user counts as not joined, so a group never opened here still
        // offers joining.
        final GroupDetailValue detail = TransactionDatastore.getGroupDetail(group.getUid());
        return detail == null || !detail.isJoined();
    }

    public static boolean isChatSdkGroup(GroupValue group) {
        // The constant comes first, so a group with no type gives false.
        return TYPE_CHAT_SDK.equals(group.getType());
    }

    /** Invitations from the follow list are for private groups. */
    public static boolean canInviteFromFollowList(GroupDetailValue groupDetail) {
        // groupDetail must not be null.
        return !groupDetail.isPublic();
    }

    public static boolean isOwner(GroupValue group, UserValue user) {
        // Ownership is matched by uid; a missing owner or owner uid never matches.
        return group != null && user != null && group.getOwner() != null
                && group.getOwner().getUid() != null && group.getOwner().getUid().equals(user.getUid());
    }

    /** Caches the group and puts only its uid in the bundle. */
    public static void saveGroupAndPutBundleGroupUid(Bundle bundle, String key, GroupDetailValue groupDetail) {
        // The cache is written before the uid goes in the bundle, so getGroupDetailFromExtras on
        // the next screen finds the group by that uid.
        TransactionDatastore.setGroupDetail(groupDetail);
        bundle.putString(key, groupDetail.getUid());
    }

    public static GroupDetailValue getGroupDetailFromExtras(Bundle bundle, String key) {
        // Gives what the cache holds for the bundled uid, or null when it holds nothing.
        return TransactionDatastore.getGroupDetail(bundle.getString(key));
    }

    public static GroupValue.GroupValueBuilder createBuilder(GroupValue group) {
        return group.toBuilder();
    }

    public static GroupDetailValue.GroupDetailValueBuilder createBuilder(GroupDetailValue groupDetail) {
        return groupDetail.toBuilder();
    }

    public static GroupValue.GroupInfoValue.GroupInfoValueBuilder createInfoBuilder(GroupValue group) {
        // A group without info gets an empty builder, so the rebuilt info holds only the fields
        // the caller sets.
        return group.getInfo() == null ? GroupValue.GroupInfoValue.builder() : group.getInfo().toBuilder();
    }

    public static void updateGroupDetailNameAndMemoOnDatastore(String groupUid, GroupDetailValue updated) {
        final GroupDetailValue detail = TransactionDatastore.getGroupDetail(groupUid);
        if (detail != null) {
            // Only the name and description are copied from updated; its other fields are ignored.
            TransactionDatastore.setGroupDetail(detail.toBuilder()
                    .name(updated.getName()).description(updated.getDescription()).build());
        }
    }

    public static void updateGroupNameAndMemoOnDatastore(String groupUid, GroupDetailValue updated) {
        final GroupValue group = TransactionDatastore.getGroup(groupUid);
        if (group != null) {
            // The name goes both on the group and in its info; the description goes only in the
            // info.
            TransactionDatastore.setGroup(group.toBuilder().name(updated.getName())
                    .info(createInfoBuilder(group).name(updated.getName()).description(updated.getDescription()).build())
                    .build());
        }
    }

    public static void updateGroupIconOnDatastore(String groupUid, GroupDetailValue updated) {
        final GroupValue group = TransactionDatastore.getGroup(groupUid);
        if (group != null) {
            TransactionDatastore.setGroup(group.toBuilder().icon(updated.getIcon())
                    .info(createInfoBuilder(group).icon(updated.getIcon()).build()).build());
        }
        // The detail is patched separately, so either cache may be missing without stopping the
        // other.
        final GroupDetailValue detail = TransactionDatastore.getGroupDetail(groupUid);
        if (detail != null) {
            TransactionDatastore.setGroupDetail(detail.toBuilder().icon(updated.getIcon()).build());
        }
    }

    /** With the restriction on, members may change the description and the wallpaper. */
    public static void updateGroupRestrictionsOnDatastore(String groupUid, boolean memberRestriction) {
        final GroupValue group = TransactionDatastore.getGroup(groupUid);
        if (group != null) {
            // Only the cached group carries these two flags, and the detail is left as it is; both
            // flags take the same value.
            TransactionDatastore.setGroup(group.toBuilder().info(createInfoBuilder(group)
                    .canUpdateDescription(memberRestriction).canUpdateWallpaper(memberRestriction).build()).build());
        }
    }

    public static void updateGroupWallpaperOnDatastore(String groupUid, String wallpaper) {
        final GroupValue group = TransactionDatastore.getGroup(groupUid);
        if (group != null) {
            TransactionDatastore.setGroup(group.toBuilder().wallpaper(wallpaper)
                    .info(createInfoBuilder(group).wallpaper(wallpaper).build()).build());
        }
        final GroupDetailValue detail = TransactionDatastore.getGroupDetail(groupUid);
        if (detail != null) {
            TransactionDatastore.setGroupDetail(detail.toBuilder().wallpaper(wallpaper).build());
        }
    }

    public static void removeGroupWallpaperOnDatastore(String groupUid) {
        // A null wallpaper clears it in the group, in its info and in the detail.
        updateGroupWallpaperOnDatastore(groupUid, null);
    }

    public static void updateGroupTagsOnDatastore(String groupUid, List<String> tags) {
        final GroupValue group = TransactionDatastore.getGroup(groupUid);
        if (group != null) {
            TransactionDatastore.setGroup(group.toBuilder().info(createInfoBuilder(group).tags(tags).build()).build());
        }
        final GroupDetailValue detail = TransactionDatastore.getGroupDetail(groupUid);
        if (detail != null) {
            TransactionDatastore.setGroupDetail(detail.toBuilder().tags(tags).build());
        }
    }

    public static void updateGroupApprovalOnDatastore(String groupUid, boolean approval) {
        final GroupValue group = TransactionDatastore.getGroup(groupUid);
        if (group != null) {
            // Approval is written to the info and to the detail, the same way tags are.
            TransactionDatastore.setGroup(group.toBuilder().info(createInfoBuilder(group).approval(approval).build()).build());
        }
        final GroupDetailValue detail = TransactionDatastore.getGroupDetail(groupUid);
        if (detail != null) {
            TransactionDatastore.setGroupDetail(detail.toBuilder().approval(approval).build());
        }
    }
}
