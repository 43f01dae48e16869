package com.melvodor.libnakamap.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvodor.libnakamap.formatter.ValueBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite file behind a datastore: values by category and key. Each value is kept serialized,
 * so it reads back as the type it was written with.
 */
class DatastoreOpenHelper extends SQLiteOpenHelper {

	private static final String TABLE = "kk_values";

	DatastoreOpenHelper(Context context, String name) {
		super(context.getApplicationContext(), name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE kk_values (category TEXT NOT NULL, key TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (category, key))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The value stored under the category and key, or null.
	 */
	Object get(String category, String key) {
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"value"}, "category = ? AND key = ?",
				new String[]{category, key}, null, null, null)) {
			return cursor.moveToFirst() ? ValueBytes.fromBytes(cursor.getBlob(0)) : null;
		}
	}

	/**
	 * Stores the value, replacing the one stored before in its place; null removes it.
	 */
	synchronized void put(String category, String key, Object value) {
		if (value == null) {
			getWritableDatabase().delete(TABLE, "category = ? AND key = ?", new String[]{category, key});
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("key", key);
		values.put("value", ValueBytes.toBytes(value));
		final SQLiteDatabase db = getWritableDatabase();
		if (db.update(TABLE, values, "category = ? AND key = ?", new String[]{category, key}) == 0) {
			db.insert(TABLE, null, values);
		}
	}

	/**
	 * The values of a category, in the order in which they were first stored.
	 */
	List<Object> getAll(String category) {
		final List<Object> list = new ArrayList<>();
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"value"}, "category = ?",
				new String[]{category}, null, null, "rowid")) {
			while (cursor.moveToNext()) {
				list.add(ValueBytes.fromBytes(cursor.getBlob(0)));
			}
		}
		return list;
	}

	/**
	 * Removes the values of the category, or of every category when it is null.
	 */
	void delete(String category) {
		getWritableDatabase().delete(TABLE, category == null ? null : "category = ?",
				category == null ? null : new String[]{category});
	}
}
