package com.melvodor.libnakamap.datastore;

/**
 * Receives the result of a datastore call run off the calling thread, on the datastore's thread.
 */
public interface DatastoreAsyncCallback<T> {
	void onResponse(T value);
}
