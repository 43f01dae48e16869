package com.melvodor.libnakamap.realmregister.helper;

import android.os.Looper;

import io.realm.Realm;

public class RealmHelper {

	/**
	 * A Realm on a thread without a looper is not refreshed by itself, so it is moved to the
	 * latest data before it is read for a write.
	 */
	public static void refreshIfNeed(Realm realm) {
		if (Looper.myLooper() == null) {
			realm.refresh();
		}
	}
}
