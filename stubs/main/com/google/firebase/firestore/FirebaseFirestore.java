// Stand-in for the unserved Firebase Firestore library: a document store kept in memory in the
// process (one per running Application), loaded from a folder when it is created and saved there
// after each change (DocumentFolder). Writes apply at once and their Tasks are complete at
// once; Task listeners and snapshot listener calls run on the main thread, as the real client calls them.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private final Object application;
    /** Document path ("devices/X/sessions/Y") -> its stored fields. */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    /** Where the documents are kept between runs; null keeps them in memory only. */
    private final DocumentFolder folder;

    private FirebaseFirestore(Object application) {
        this.application = application;
        folder = DocumentFolder.of(application);
        if (folder != null) folder.load(this, documents);
    }

    public static synchronized FirebaseFirestore getInstance() {
        Object application = currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseFirestore(application);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- the store, used by the references and queries ----

    static String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    Task<Void> set(String path, Object data) {
        Map<String, Object> fields = DocumentMapper.serializeDocument(data, new Date());
        synchronized (this) {
            documents.put(path, fields);
            save();
        }
        changed(path);
        return complete(null, null);
    }

    /** fieldsAndValues: field path, value, field path, value, ... */
    Task<Void> update(String path, List<Object> fieldsAndValues) {
        Date writeTime = new Date();
        synchronized (this) {
            Map<String, Object> fields = documents.get(path);
            if (fields == null) {
                return complete(null, new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            for (int i = 0; i < fieldsAndValues.size(); i += 2) {
                DocumentMapper.setField(fields, (String) fieldsAndValues.get(i), DocumentMapper.serialize(fieldsAndValues.get(i + 1), writeTime));
            }
            save();
        }
        changed(path);
        return complete(null, null);
    }

    private void save() {
        if (folder != null) folder.save(documents);
    }

    /** Copies of the documents directly in the collection, by id. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Map<String, Object>> documentsIn(String collectionPath) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                found.put(path.substring(prefix.length()), (Map<String, Object>) DocumentMapper.deepCopy(entry.getValue()));
            }
        }
        return found;
    }

    synchronized void addRegistration(Query.Registration registration) {
        registrations.add(registration);
    }

    synchronized void removeRegistration(Query.Registration registration) {
        registrations.remove(registration);
    }

    private void changed(String documentPath) {
        String collectionPath = documentPath.substring(0, documentPath.lastIndexOf('/'));
        List<Query.Registration> affected = new ArrayList<>();
        synchronized (this) {
            for (Query.Registration registration : registrations) {
                if (registration.query.path.equals(collectionPath)) affected.add(registration);
            }
        }
        for (Query.Registration registration : affected) {
            runOnMain(registration);
        }
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A Task that is complete at once (the store is local); its listeners run on the main thread. */
    static <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (error != null) source.setException(error);
        else source.setResult(result);
        return source.getTask();
    }
}
