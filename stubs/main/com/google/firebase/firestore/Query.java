// Stand-in for the unserved Firebase Firestore library: a query over one collection of the
// in-memory store, with Firestore's equality filters, ordering (documents without an ordered
// field are left out; ties go by document id) and limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Results come only from the in-memory documents at the moment run() is called, with no server or
 * offline cache behind them, unlike Firestore.
 */
public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    /** The collection's path. */
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), new ArrayList<Object[]>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, DocumentMapper.serialize(value, new Date())});
        return new Query(firestore, path, more, orders, limit);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, path, filters, more, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        // The Task is built from the store's current contents at the time of the call, unlike
        // Firestore, whose default get() asks the server first and falls back to its cache.
        return FirebaseFirestore.complete(run(), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(this, listener);
        firestore.addRegistration(registration);
        FirebaseFirestore.runOnMain(registration);
        return registration;
    }

    /** The query's current result. */
    QuerySnapshot run() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        documents:
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documentsIn(path).entrySet()) {
            for (Object[] filter : filters) {
                Object value = DocumentMapper.getField(entry.getValue(), (String) filter[0]);
                if (value == DocumentMapper.MISSING || DocumentMapper.compare(value, filter[1]) != 0) continue documents;
            }
            for (Object[] order : orders) {
                if (DocumentMapper.getField(entry.getValue(), (String) order[0]) == DocumentMapper.MISSING) continue documents;
            }
            matches.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
        }
        final boolean lastDescending = !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
        Collections.sort(matches, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                for (Object[] order : orders) {
                    int result = DocumentMapper.compare(DocumentMapper.getField(a.data, (String) order[0]), DocumentMapper.getField(b.data, (String) order[0]));
                    if (result != 0) return order[1] == Direction.DESCENDING ? -result : result;
                }
                int result = a.getId().compareTo(b.getId());
                return lastDescending ? -result : result;
            }
        });
        if (limit >= 0 && matches.size() > limit) {
            matches = new ArrayList<>(matches.subList(0, (int) limit));
        }
        return new QuerySnapshot(matches);
    }

    /** A snapshot listener: on the main thread it runs the query and reports a changed result. */
    static final class Registration implements ListenerRegistration, Runnable {
        final Query query;
        private final EventListener<QuerySnapshot> listener;
        private boolean removed;
        private List<Object> lastResult;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (removed) return;
            QuerySnapshot snapshot = query.run();
            List<Object> result = new ArrayList<>();
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                result.add(document.getId());
                result.add(document.data);
            }
            if (result.equals(lastResult)) return;
            lastResult = result;
            // The error argument is always null in this stub, unlike Firestore, which can pass a
            // FirebaseFirestoreException, for example on denied permission.
            listener.onEvent(snapshot, null);
        }

        @Override
        public void remove() {
            removed = true;
            query.firestore.removeRegistration(this);
        }
    }
}
