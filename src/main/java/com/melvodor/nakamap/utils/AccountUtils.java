package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe reads of a user and changes of the stored accounts.
 */
public class AccountUtils {

    /**
     * Startup runs for the default account, so it becomes the current one again.
     */
    public static void changeMainAccount(Activity activity) {
        AccountDatastore.setCurrentUserToDefault();
    }

    public static String getUserUid(UserValue user) {
        return user != null ? user.getUid() : null;
    }

    public static String getUsername(UserValue user) {
        return user != null ? user.getName() : null;
    }

    public static boolean equalsUser(UserValue a, UserValue b) {
        return a != null && b != null && TextUtils.equals(a.getUid(), b.getUid());
    }

    public static boolean isFollowing(UserValue user) {
        return user != null && user.getFollowingDate() > 0;
    }

    /**
     * Replaces the stored copy of the user (same uid) with this one.
     */
    public static void updateUserState(UserValue user) {
        final List<UserValue> users = new ArrayList<>();
        for (UserValue stored : AccountDatastore.getDefaultUsers()) {
            users.add(TextUtils.equals(stored.getUid(), user.getUid()) ? user : stored);
        }
        AccountDatastore.setUsers(users);
    }
}
