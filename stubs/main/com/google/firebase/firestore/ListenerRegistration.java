// Stand-in for the unserved Firebase Firestore library: what addSnapshotListener returns; remove()
// stops the listener's later calls.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
