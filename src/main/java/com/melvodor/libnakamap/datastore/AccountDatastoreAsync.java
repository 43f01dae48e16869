package com.melvodor.libnakamap.datastore;

import com.melvodor.libnakamap.value.UserValue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AccountDatastore's reads run off the calling thread, one at a time.
 */
public class AccountDatastoreAsync {

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	public static void getCurrentUser(DatastoreAsyncCallback<UserValue> callback) {
		sExecutor.execute(() -> callback.onResponse(AccountDatastore.getCurrentUser()));
	}
}
