package com.melvodor.libnakamap.datastore;

/**
 * How much of the local account data a sign-out removes.
 */
public enum RemoveLevel {
	/**
	 * The signed-in accounts and the choice of the current one go, so that another account can
	 * sign in; the key-value settings stay.
	 */
	SWITCH_ACCOUNT
}
