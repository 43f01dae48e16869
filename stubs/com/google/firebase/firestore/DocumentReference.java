// Stand-in for a Firestore document reference (not served): reads and writes one document of the
// in-memory store. An object is stored as its fields, less those marked @Exclude.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String key;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.key = collection + "/" + id;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data;
        synchronized (firestore.documents) {
            data = firestore.documents.get(key);
        }
        return Tasks.forResult(new DocumentSnapshot(id, data == null ? null : new HashMap<>(data)));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object value) {
        Map<String, Object> data = new HashMap<>();
        if (value instanceof Map) {
            data.putAll((Map<String, Object>) value);
        } else {
            // Every declared non-static field is read, private ones too, and stored as is;
            // Firestore's mapper takes only public fields and getters and turns nested objects
            // into maps.
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Exclude.class)) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        data.put(f.getName(), f.get(value));
                    } catch (IllegalAccessException e) {
                        return Tasks.forException(e);
                    }
                }
            }
        }
        synchronized (firestore.documents) {
            firestore.documents.put(key, data);
        }
        return Tasks.forResult(null);
    }
}
