package com.melvodor.libnakamap.datastore;

import android.content.Context;

import com.melvodor.libnakamap.realmregister.transaction.GroupCategoryProvider;
import com.melvodor.libnakamap.realmregister.transaction.GroupProvider;
import com.melvodor.libnakamap.realmregister.transaction.StampProvider;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.type.GroupCategoryType;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.CategoryValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.StampValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The data cached from the server for the current user: groups, group categories and stamps in
 * the transaction Realm (through the providers), and key-value pairs in the SQLite file
 * "transaction.db".
 */
public class TransactionDatastore {

	/**
	 * The category of the values set and read with a key alone.
	 */
	private static final String CATEGORY_VALUE = "";

	private static final GroupProvider sGroupProvider = new GroupProvider();
	private static final GroupCategoryProvider sGroupCategoryProvider = new GroupCategoryProvider();
	private static final StampProvider sStampProvider = new StampProvider();

	private static DatastoreOpenHelper sDatabase;

	/**
	 * Opens the datastore's file; called once when the process starts (again, it reopens it).
	 */
	public static void init(Context context) {
		if (sDatabase != null) {
			sDatabase.close();
		}
		sDatabase = new DatastoreOpenHelper(context, "transaction.db");
	}

	@SuppressWarnings("unchecked")
	public static <T> T getKKValue(String category, String key, T defaultValue) {
		final Object value = sDatabase.get(category, key);
		return value != null ? (T) value : defaultValue;
	}

	public static void setKKValue(String category, String key, Object value) {
		sDatabase.put(category, key, value);
	}

	/**
	 * The values of the keys in one category, each paired with its key, in the order of the keys.
	 */
	public static <T> List<Pair<String, T>> getKKValues(String category, List<String> keys, T defaultValue) {
		final List<Pair<String, T>> values = new ArrayList<>();
		for (String key : keys) {
			values.add(Pair.of(key, getKKValue(category, key, defaultValue)));
		}
		return values;
	}

	public static Object getValue(String key) {
		return sDatabase.get(CATEGORY_VALUE, key);
	}

	public static <T> T getValue(String key, T defaultValue) {
		return getKKValue(CATEGORY_VALUE, key, defaultValue);
	}

	public static void setValue(String key, Object value) {
		sDatabase.put(CATEGORY_VALUE, key, value);
	}

	public static void setGroup(GroupValue group) {
		sGroupProvider.setGroup(group, AccountDatastore.getCurrentUserUid());
	}

	public static void setGroupDetail(GroupDetailValue group) {
		sGroupProvider.setGroup(group, AccountDatastore.getCurrentUserUid());
	}

	public static GroupValue getGroup(String groupUid) {
		return sGroupProvider.getGroup(groupUid, AccountDatastore.getCurrentUserUid());
	}

	public static GroupDetailValue getGroupDetail(String groupUid) {
		return sGroupProvider.getGroupDetail(groupUid, AccountDatastore.getCurrentUserUid());
	}

	public static void setCategory(CategoryValue category) {
		sGroupCategoryProvider.setGroupCategory(sGroupProvider, category, AccountDatastore.getCurrentUserUid());
	}

	public static CategoryValue getCategory(GroupCategoryType type) {
		return sGroupCategoryProvider.getGroupCategory(type, AccountDatastore.getCurrentUserUid());
	}

	public static void deleteCategory(GroupCategoryType type) {
		sGroupCategoryProvider.deleteGroupCategory(type, AccountDatastore.getCurrentUserUid());
	}

	public static void setStampList(List<StampValue> stamps) {
		sStampProvider.setStampList(stamps);
	}

	public static List<StampValue> getStampList() {
		return sStampProvider.getStampList();
	}

	/**
	 * Stores the group a v2 group request answered, and gives back its detail as stored.
	 */
	public static GroupDetailValue saveV2GroupConnectResponse(APIRes.GetGroupV2 response) {
		setGroup(response.group);
		return getGroupDetail(response.group.getUid());
	}

	/**
	 * Runs the block over the stored groups, in one go.
	 */
	public static synchronized void executeRealmTransaction(Function1<Transaction, Unit> block) {
		block.invoke(new Transaction());
	}

	public static class Transaction {
		/** The stored group's chats by id; null when the group isn't stored. */
		public StoredGroup getGroup(String groupUid) {
			final GroupValue group = TransactionDatastore.getGroup(groupUid);
			if (group == null) {
				return null;
			}
			final GroupDetailValue detail = getGroupDetail(groupUid);
			final StoredGroup stored = new StoredGroup();
			for (ChatValue chat : group.getChats()) {
				stored.chats.put(chat.getId(), new StoredChat(detail != null && detail.isChatsDeleted()));
			}
			return stored;
		}
	}

	public static class StoredGroup {
		public final Map<String, StoredChat> chats = new HashMap<>();
	}

	public static class StoredChat {
		/** The group's chats were deleted on the server. */
		public final boolean deleted;

		StoredChat(boolean deleted) {
			this.deleted = deleted;
		}
	}
}
