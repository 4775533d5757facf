// Stand-in for the unserved Firebase Firestore library: a document read from the in-memory store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    /** The document's fields as stored (a copy). */
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** The document's fields: Strings, Booleans, Longs, Doubles, Dates, Lists and Maps. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) DocumentMapper.deepCopy(data);
    }

    /** The value at a field path ("a" or "a.b"), or null when there is none. */
    public Object get(String field) {
        Object value = DocumentMapper.getField(data, field);
        return value == DocumentMapper.MISSING ? null : DocumentMapper.deepCopy(value);
    }

    /** The document as an object of the class (which needs a no-argument constructor). */
    public <T> T toObject(Class<T> valueType) {
        return DocumentMapper.toObject(data, valueType);
    }
}
