package com.melvodor.libnakamap.type;

/**
 * The kinds of group list that are cached as a category: the user's public and private groups.
 * {@link #value} is the key the category is stored under.
 */
public enum GroupCategoryType {
	PUBLIC("public"),
	PRIVATE("private");

	public final String value;

	GroupCategoryType(String value) {
		this.value = value;
	}
}
