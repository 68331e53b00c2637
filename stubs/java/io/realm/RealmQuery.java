// Stands in for Realm Java's RealmQuery: filters the stored objects of one class by field values.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private List<E> found;

    RealmQuery(List<E> all) {
        found = all;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E object : found) {
            Object fieldValue = Realm.value(object, Realm.field(object.getClass(), fieldName));
            if (value == null ? fieldValue == null : value.equals(fieldValue)) {
                kept.add(object);
            }
        }
        found = kept;
        return this;
    }

    public E findFirst() {
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A fixed snapshot here, unlike Realm, whose RealmResults update live with the data.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(found);
    }
}
