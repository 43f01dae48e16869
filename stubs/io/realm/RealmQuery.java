// Stand-in for Realm Java's RealmQuery (Realm is served only with Android native libraries): the
// conditions this app uses, on the fields of the stored models, combined with "and".
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return matching(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return matching(fieldName, v -> v != null && value != null && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return matching(fieldName, v -> v != null && value != null && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return matching(fieldName, v -> v != null && ((Number) v).longValue() > value);
    }

    private RealmQuery<E> matching(String fieldName, Predicate<Object> test) {
        conditions.add(object -> test.test(Realm.read(object, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, new ArrayList<>(conditions), null, null);
    }

    public E findFirst() {
        return findAll().first(null);
    }

    public long count() {
        return findAll().size();
    }

    /**
     * The largest value of a number field, or null when nothing matches.
     */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : findAll()) {
            Number value = (Number) Realm.read(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }
}
