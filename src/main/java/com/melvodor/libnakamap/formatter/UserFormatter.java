/*
 * Stores a user as a UserEntity keyed by uid with the value's bytes, and reads it back.
 * convertToValue maps a missing entity to null, while convertToEntity needs a non-null value.
 */
package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.UserEntity;
import com.melvodor.libnakamap.value.UserValue;

import io.realm.RealmModel;

public class UserFormatter {

	public static RealmModel convertToEntity(UserValue value) {
		return new UserEntity(value.getUid(), ValueBytes.toBytes(value));
	}

	public static UserValue convertToValue(UserEntity entity) {
		return entity == null ? null : ValueBytes.fromBytes(entity.getValue());
	}
}
