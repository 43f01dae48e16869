// Stand-in for Realm Java (io.realm), which is served only with Android native libraries that
// can't load on the JVM: the members this app calls. Objects live in memory, in one store per
// configuration name that every Realm opened on it shares (for the life of the process). Writes
// need a transaction, which commits as a whole or rolls back on an exception; an update changes
// the stored object in place, as Realm's live objects do; change listeners of results hear of
// each commit that wrote their class, on the thread that added them.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm implements Closeable {

    private static final Map<String, Store> STORES = new HashMap<>();

    final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new Store();
                STORES.put(configuration.getRealmFileName(), store);
            }
            return new Realm(store);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Runs the transaction under the store's write lock; its writes are seen at once by this
     * thread and by others after the commit. An exception rolls every write back and is rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        Set<Class<?>> written;
        synchronized (store) {
            Map<Class<?>, List<RealmModel>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> e : store.tables.entrySet()) {
                before.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            inTransaction = true;
            store.written = new HashSet<>();
            store.undo = new ArrayList<>();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                for (int i = store.undo.size() - 1; i >= 0; i--) {
                    store.undo.get(i).run();
                }
                store.tables.clear();
                store.tables.putAll(before);
                store.version++;
                throw e;
            } finally {
                inTransaction = false;
                written = store.written;
                store.written = null;
                store.undo = null;
            }
        }
        store.notifyListeners(written);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void insert(RealmModel object) {
        insertOrUpdate(object);
    }

    /**
     * Stores a copy of the object, replacing the stored one with the same primary key. The models
     * that it links to, alone or in a RealmList, are stored the same way.
     */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        store.put(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        for (RealmModel object : objects) {
            store.put(object);
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.table(clazz).clear();
        store.changed(clazz);
    }

    /**
     * Reads always see the latest commit here, so there is no newer version to move to.
     */
    public void refresh() {
        checkOpen();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        synchronized (store.listeners) {
            store.listeners.removeIf(l -> l.results.realm == this);
        }
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    static Object read(Object object, String fieldName) {
        try {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(fieldName)) {
                        f.setAccessible(true);
                        return f.get(object);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    static final class Listener {
        final RealmResults<?> results;
        final RealmChangeListener<?> listener;
        final Handler handler;

        Listener(RealmResults<?> results, RealmChangeListener<?> listener) {
            if (Looper.myLooper() == null) {
                throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
            }
            this.results = results;
            this.listener = listener;
            this.handler = new Handler(Looper.myLooper());
        }
    }

    static final class Store {
        final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
        final List<Listener> listeners = new ArrayList<>();
        long version;
        Set<Class<?>> written;
        List<Runnable> undo;

        List<RealmModel> table(Class<?> clazz) {
            List<RealmModel> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        void changed(Class<?> clazz) {
            version++;
            written.add(clazz);
        }

        /**
         * A stored object with the same primary key takes the new field values in place, so that
         * the objects linking to it see them; else a copy is added.
         */
        RealmModel put(RealmModel object) {
            try {
                List<Field> fields = new ArrayList<>();
                Field primaryKey = null;
                for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                            f.setAccessible(true);
                            fields.add(f);
                            primaryKey = f.isAnnotationPresent(PrimaryKey.class) ? f : primaryKey;
                        }
                    }
                }
                RealmModel copy = object.getClass().getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    Object value = f.get(object);
                    if (value instanceof RealmModel) {
                        value = put((RealmModel) value);
                    } else if (value instanceof RealmList) {
                        RealmList<Object> list = new RealmList<>();
                        for (Object item : (RealmList<?>) value) {
                            list.add(item instanceof RealmModel ? put((RealmModel) item) : item);
                        }
                        value = list;
                    }
                    f.set(copy, value);
                }
                List<RealmModel> table = table(object.getClass());
                changed(object.getClass());
                for (RealmModel stored : primaryKey == null ? new ArrayList<RealmModel>() : table) {
                    if (Objects.equals(primaryKey.get(stored), primaryKey.get(copy))) {
                        RealmModel before = object.getClass().getDeclaredConstructor().newInstance();
                        copyFields(fields, stored, before);
                        copyFields(fields, copy, stored);
                        undo.add(() -> copyFields(fields, before, stored));
                        return stored;
                    }
                }
                table.add(copy);
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(object.getClass() + " needs a public no-argument constructor", e);
            }
        }

        private static void copyFields(List<Field> fields, Object from, Object to) {
            try {
                for (Field f : fields) {
                    f.set(to, f.get(from));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void notifyListeners(Set<Class<?>> written) {
            synchronized (listeners) {
                for (Listener l : listeners) {
                    if (written.contains(l.results.clazz)) {
                        l.handler.post(() -> {
                            synchronized (listeners) {
                                if (!listeners.contains(l)) {
                                    return;
                                }
                            }
                            ((RealmChangeListener) l.listener).onChange(l.results);
                        });
                    }
                }
            }
        }
    }
}
