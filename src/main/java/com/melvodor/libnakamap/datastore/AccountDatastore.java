package com.melvodor.libnakamap.datastore;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in accounts and the account-wide key-value settings, kept in the SQLite file
 * "account.db". The users of the default (main) account are stored with their tokens; one of them
 * is the current user, the default user while none has been chosen.
 */
public class AccountDatastore {

	private static final String CATEGORY_USERS = "USERS";
	private static final String CATEGORY_CURRENT = "CURRENT_USER";

	private static DatastoreOpenHelper sDatabase;

	/**
	 * Opens the datastore's file; called once when the process starts (again, it reopens it).
	 */
	public static void init(Context context) {
		if (sDatabase != null) {
			sDatabase.close();
		}
		sDatabase = new DatastoreOpenHelper(context, "account.db");
	}

	/**
	 * Every stored user of the default account, the default user among them.
	 */
	public static List<UserValue> getDefaultUsers() {
		final List<UserValue> users = new ArrayList<>();
		for (Object user : sDatabase.getAll(CATEGORY_USERS)) {
			users.add((UserValue) user);
		}
		return users;
	}

	/**
	 * The current user and the users linked to it: every stored user.
	 */
	public static List<UserValue> getCurrentUserAndLinkedUsers() {
		return getDefaultUsers();
	}

	/**
	 * Replaces the stored users; the current user stays current while it is among them.
	 */
	public static void setUsers(List<UserValue> users) {
		final String currentUid = getCurrentUserUid();
		sDatabase.delete(CATEGORY_USERS);
		for (UserValue user : users) {
			sDatabase.put(CATEGORY_USERS, user.getUid(), user);
		}
		if (getUser(currentUid) == null) {
			sDatabase.put(CATEGORY_CURRENT, "UID", null);
		}
	}

	public static UserValue getUser(String uid) {
		return uid == null ? null : (UserValue) sDatabase.get(CATEGORY_USERS, uid);
	}

	/**
	 * The user marked as the default one, else the first stored user; null when none is stored.
	 */
	public static UserValue getDefaultUser() {
		final List<UserValue> users = getDefaultUsers();
		for (UserValue user : users) {
			if (user.isDefault()) {
				return user;
			}
		}
		return users.isEmpty() ? null : users.get(0);
	}

	public static String getDefaultUserToken() {
		final UserValue user = getDefaultUser();
		return user != null ? user.getToken() : null;
	}

	/**
	 * Whether a default user with a token is stored, that is, whether an account is signed in.
	 */
	public static boolean hasDefaultToken() {
		return !TextUtils.isEmpty(getDefaultUserToken());
	}

	public static UserValue getCurrentUser() {
		final UserValue user = getUser((String) sDatabase.get(CATEGORY_CURRENT, "UID"));
		return user != null ? user : getDefaultUser();
	}

	public static String getCurrentUserUid() {
		final UserValue user = getCurrentUser();
		return user != null ? user.getUid() : null;
	}

	/**
	 * Makes the stored user with this uid the current one.
	 */
	public static void setCurrentUser(String uid) {
		sDatabase.put(CATEGORY_CURRENT, "UID", uid);
	}

	/**
	 * Stores the user, replacing the stored one with its uid, and makes it the current one.
	 */
	public static void setCurrentUser(UserValue user) {
		sDatabase.put(CATEGORY_USERS, user.getUid(), user);
		setCurrentUser(user.getUid());
	}

	/**
	 * Makes the default user the current one and returns it.
	 */
	public static UserValue setCurrentUserToDefault() {
		final UserValue user = getDefaultUser();
		setCurrentUser(user != null ? user.getUid() : null);
		return user;
	}

	public static void signOut(RemoveLevel level) {
		sDatabase.delete(CATEGORY_USERS);
		sDatabase.delete(CATEGORY_CURRENT);
	}

	/**
	 * Removes everything stored: the users and the key-value settings.
	 */
	public static void deleteAll() {
		sDatabase.delete(null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getKKValue(String category, String key, T defaultValue) {
		final Object value = sDatabase.get(category, key);
		return value != null ? (T) value : defaultValue;
	}

	public static Object getKKValue(String category, String key) {
		return sDatabase.get(category, key);
	}

	public static void setKKValue(String category, String key, Object value) {
		sDatabase.put(category, key, value);
	}
}
