package com.melvodor.libnakamap.pref;

import android.content.Context;

/**
 * Base of the preference managers: each subclass keeps its values in a preference file of its
 * own, named after the class.
 */
public abstract class BasePrefManager {

	protected final PrefAccessor mAccessor;

	protected BasePrefManager(Context context) {
		mAccessor = new PrefAccessor(context.getApplicationContext()
				.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));
	}
}
