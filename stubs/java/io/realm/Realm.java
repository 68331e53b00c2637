// Stands in for Realm Java (io.realm.Realm), whose native library cannot run on a desktop JVM:
// an in-memory store shared by every instance and thread of the process.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (tables) {
            Map<Object, RealmObject> table = tables.get(clazz);
            List<E> all = new ArrayList<>();
            if (table != null) {
                for (RealmObject object : table.values()) {
                    all.add(clazz.cast(object));
                }
            }
            return new RealmQuery<>(all);
        }
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Stores the object itself, replacing the stored one of its class with the same primary key.
     * Objects it refers to are not stored on their own.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Object key = null;
        for (Field f : object.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                key = value(object, f);
            }
        }
        synchronized (tables) {
            Map<Object, RealmObject> table = tables.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(object.getClass(), table);
            }
            table.put(key == null ? new Object() : key, object);
        }
        return object;
    }

    public void close() {
    }

    static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }

    static Object value(Object object, Field f) {
        try {
            f.setAccessible(true);
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
