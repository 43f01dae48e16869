// Stand-in for Realm Java's RealmResults (Realm is served only with Android native libraries): a
// live query result, read again from the store whenever the store has changed since the last read.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    final Realm realm;
    final Class<E> clazz;
    private final List<Predicate<Object>> conditions;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private long rowsVersion = -1;

    RealmResults(Realm realm, Class<E> clazz, List<Predicate<Object>> conditions, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<E> rows() {
        // Results can be read from any thread here, while Realm throws IllegalStateException when
        // results are used off the thread of their Realm.
        realm.checkOpen();
        synchronized (realm.store) {
            if (rowsVersion != realm.store.version) {
                List<E> found = new ArrayList<>();
                for (RealmModel object : realm.store.table(clazz)) {
                    if (conditions.stream().allMatch(c -> c.test(object))) {
                        found.add((E) object);
                    }
                }
                if (sortField != null) {
                    int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
                    // Stable, with nulls before every value, as Realm sorts them.
                    found.sort((a, b) -> {
                        Comparable x = (Comparable) Realm.read(a, sortField);
                        Comparable y = (Comparable) Realm.read(b, sortField);
                        return sign * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y));
                    });
                }
                rows = found;
                rowsVersion = realm.store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, clazz, conditions, fieldName, sortOrder);
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> found = new ArrayList<>(rows());
        realm.store.table(clazz).removeIf(object -> found.stream().anyMatch(f -> f == object));
        realm.store.changed(clazz);
        return !found.isEmpty();
    }

    public boolean deleteFirstFromRealm() {
        realm.checkInTransaction();
        if (isEmpty()) {
            return false;
        }
        E first = get(0);
        realm.store.table(clazz).removeIf(object -> object == first);
        realm.store.changed(clazz);
        return true;
    }

    /**
     * A null listener is accepted and stored here, where Realm rejects it with
     * IllegalArgumentException.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.checkOpen();
        synchronized (realm.store.listeners) {
            realm.store.listeners.add(new Realm.Listener(this, listener));
        }
    }

    /**
     * There is no closed or null check here, while Realm throws when a listener is removed after
     * its Realm is closed or when the listener is null.
     */
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (realm.store.listeners) {
            realm.store.listeners.removeIf(l -> l.results == this && l.listener == listener);
        }
    }
}
