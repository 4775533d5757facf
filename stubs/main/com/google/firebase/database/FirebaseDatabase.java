// Stand-in for the unserved Firebase Realtime Database library: a tree of values kept in memory
// in the process (one per running Application); objects are stored as maps of their properties.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Object application;
    /** The root of the tree: maps of keys to Strings, Booleans, Longs, Doubles, Lists and maps. */
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase(Object application) {
        this.application = application;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Object application = currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseDatabase(application);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
