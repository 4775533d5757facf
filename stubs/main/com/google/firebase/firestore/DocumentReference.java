// Stand-in for the unserved Firebase Firestore library: one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    /** The document's path, "collection/id/.../collection/id". */
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
        if (path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + path + " has " + path.split("/").length);
        }
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** Replaces the document with the data (a Map or an object), creating it if needed. */
    public Task<Void> set(Object data) {
        return firestore.set(path, data);
    }

    /** Sets the given fields (dotted paths reach into maps); fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        List<Object> fieldsAndValues = new ArrayList<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            fieldsAndValues.add(entry.getKey());
            fieldsAndValues.add(entry.getValue());
        }
        return firestore.update(path, fieldsAndValues);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        List<Object> fieldsAndValues = new ArrayList<>(Arrays.asList(field, value));
        fieldsAndValues.addAll(Arrays.asList(moreFieldsAndValues));
        return firestore.update(path, fieldsAndValues);
    }
}
