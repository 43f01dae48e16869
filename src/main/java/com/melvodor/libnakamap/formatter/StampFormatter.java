/*
 * Moves stamp sets between the API's StampValue form and Realm entities, using ValueBytes to store
 * each value as bytes. Writing makes one StampSetEntity per set, holding the set's own bytes and
 * one StampItemEntity per stamp with that stamp's uid and bytes. Reading turns set bytes back into
 * StampValues, or item bytes back into single stamps.
 */
package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.StampItemEntity;
import com.melvodor.libnakamap.entity.StampSetEntity;
import com.melvodor.libnakamap.value.StampValue;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StampFormatter {

	/**
	 * One entity per stamp set, holding one entity per stamp, so that a stamp can be found by its
	 * uid.
	 */
	public static Collection<? extends RealmModel> convertToEntity(List<StampValue> values) {
		final List<StampSetEntity> entities = new ArrayList<>();
		for (StampValue value : values) {
			final RealmList<StampItemEntity> items = new RealmList<>();
			// A set whose items are null still gets an entity, with an empty stamp list.
			if (value.getItems() != null) {
				for (StampValue.Item item : value.getItems()) {
					items.add(new StampItemEntity(item.getUid(), ValueBytes.toBytes(item)));
				}
			}
			entities.add(new StampSetEntity(value.getUid(), items, ValueBytes.toBytes(value)));
		}
		return entities;
	}

	public static List<StampValue> convertToValueSet(RealmResults<StampSetEntity> entities) {
		final List<StampValue> values = new ArrayList<>();
		for (StampSetEntity entity : entities) {
			// Keeps the RealmResults order; an entity whose bytes are null adds a null value
			// instead of being skipped.
			values.add(ValueBytes.fromBytes(entity.getValue()));
		}
		return values;
	}

	/**
	 * Skips the stamps that were not found (null).
	 */
	public static List<StampValue.Item> convertToValueFromItem(List<StampItemEntity> entities) {
		final List<StampValue.Item> items = new ArrayList<>();
		for (StampItemEntity entity : entities) {
			// Only null entities are skipped; an entity with null bytes still adds a null item.
			if (entity != null) {
				items.add(ValueBytes.fromBytes(entity.getValue()));
			}
		}
		return items;
	}
}
