// Stand-in for the unserved Firebase Realtime Database library: a location in the in-memory tree.
// setValue stores the value there (an object as a map of its public getters and fields, numbers
// as Long or Double; null removes the location) and completes its Task on the main thread.
// getValue is the stand-in's own read accessor (the real library reads through listeners).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    private final FirebaseDatabase database;
    /** Slash-separated keys from the root; "" is the root. */
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) continue;
            if (childPath.length() > 0) childPath.append('/');
            childPath.append(key);
        }
        return new DatabaseReference(database, childPath.toString());
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(pushKey());
    }

    public Task<Void> setValue(Object value) {
        Object stored = serialize(value);
        synchronized (database) {
            if (path.isEmpty()) {
                database.root.clear();
                // Unlike Firebase, which can hold a plain value at the root, this stub clears the
                // root and then drops any non-map value written there.
                if (stored instanceof Map) database.root.putAll(asMap(stored));
            } else {
                put(database.root, path.split("/"), 0, stored);
            }
        }
        // Firebase completes this Task only once the server has applied the write. This stub
        // completes it on the next main-looper turn, whether or not anything is connected.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /** Stand-in only: a copy of what is stored here (maps for objects), or null. */
    public Object getValue() {
        synchronized (database) {
            Object node = database.root;
            if (!path.isEmpty()) {
                for (String key : path.split("/")) {
                    node = node instanceof Map ? asMap(node).get(key) : null;
                }
            }
            return copy(node);
        }
    }

    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) lastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        lastPushTime = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--) {
            time[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        StringBuilder key = new StringBuilder(new String(time));
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(lastRandom[i]));
        }
        return key.toString();
    }

    /** Puts the value at keys[index..]; a null value removes it and leaves no empty maps behind. */
    private static void put(Map<String, Object> node, String[] keys, int index, Object value) {
        if (index == keys.length - 1) {
            if (value == null) node.remove(keys[index]);
            else node.put(keys[index], value);
            return;
        }
        Object child = node.get(keys[index]);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new LinkedHashMap<String, Object>();
            node.put(keys[index], child);
        }
        put(asMap(child), keys, index + 1, value);
        if (asMap(child).isEmpty()) node.remove(keys[index]);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static Object copy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : asMap(o).entrySet()) {
                result.put(entry.getKey(), copy(entry.getValue()));
            }
            return result;
        }
        if (o instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) {
                result.add(copy(item));
            }
            return result;
        }
        return o;
    }

    /** The stored form of a value, as the database's class mapper writes it; nulls are left out. */
    private static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        if (o instanceof Float || o instanceof Double) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Number || o instanceof Character) {
            throw new DatabaseException("Serializing " + o.getClass().getSimpleName() + " is not supported");
        }
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                Object value = serialize(entry.getValue());
                if (value != null) result.put((String) entry.getKey(), value);
            }
            return result.isEmpty() ? null : result;
        }
        if (o instanceof Collection) {
            if (!(o instanceof List)) {
                throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
            }
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) {
                result.add(serialize(item));
            }
            return result;
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        // Unlike the Firebase class mapper, this stub ignores @Exclude and @PropertyName. Every
        // public non-static, non-transient field and every getter is stored under its derived
        // name.
        Map<String, Object> properties = new TreeMap<>();
        try {
            for (Field field : o.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    properties.put(field.getName(), field.get(o));
                }
            }
            for (Method method : o.getClass().getMethods()) {
                String name = method.getName();
                if ((name.startsWith("get") || name.startsWith("is")) && !name.equals("getClass")
                        && method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() != Void.TYPE && method.getParameterTypes().length == 0
                        && !method.isBridge()) {
                    char[] chars = name.substring(name.startsWith("is") ? 2 : 3).toCharArray();
                    for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                        chars[i] = Character.toLowerCase(chars[i]);
                    }
                    properties.put(new String(chars), method.invoke(o));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object: " + e);
        }
        return serialize(properties);
    }
}
