/*
 * Runs one read or write callback against a database from the helper, reusing the connection in db
 * when it is open. When no connection is open, it opens a writable one just for that call and
 * closes it afterward.
 */
package jp.lorlevik.fluctsdk.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SqliteRunner {
    public final SQLiteOpenHelper helper;

    public SQLiteDatabase db;

    public SqliteRunner(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public long executeWrite(LongQuery query) {
        long r;
        // The finally block closes the connection even when the callback throws, and db keeps the
        // closed object, so the next call opens a fresh connection.
        if (isClosed()) {
            db = helper.getWritableDatabase();
            try {
                r = query.execute(db);
            } finally {
                db.close();
            }
        } else {
            r = query.execute(db);
        }
        return r;
    }

    public <T> List<T> executeQuery(ListQuery<T> query) {
        // The empty list is replaced by whatever the callback returns on either branch.
        List<T> r = new ArrayList<>();
        if (isClosed()) {
            db = helper.getWritableDatabase();
            try {
                r = query.query(db);
            } finally {
                db.close();
            }
        } else {
            r = query.query(db);
        }
        return r;
    }

    public final boolean isClosed() {
        return (db == null || !db.isOpen());
    }

    public interface LongQuery {
        long execute(SQLiteDatabase db);
    }

    public interface ListQuery<T> {
        List<T> query(SQLiteDatabase db);
    }
}
