package com.melvodor.libnakamap.datastore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TransactionDatastore's writes run off the calling thread, one at a time, in the order given.
 */
public class TransactionDatastoreAsync {

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The callback, when there is one, hears when the value is stored.
	 */
	public static void setKKValue(String category, String key, Object value, DatastoreAsyncCallback<Void> callback) {
		sExecutor.execute(() -> {
			TransactionDatastore.setKKValue(category, key, value);
			if (callback != null) {
				callback.onResponse(null);
			}
		});
	}
}
