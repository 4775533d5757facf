// Stand-in for the unserved Firebase Firestore library: a collection of the in-memory store; as
// a Query it yields all of its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
        if (path.split("/").length % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + path + " has " + path.split("/").length);
        }
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    /** Writes the data as a new document with a generated id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(FirebaseFirestore.autoId());
        document.set(data);
        return FirebaseFirestore.complete(document, null);
    }
}
