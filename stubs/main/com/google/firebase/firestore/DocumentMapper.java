// Stand-in for the unserved Firebase Firestore library: converts objects to stored document
// fields and back, as Firestore's class mapper does. Properties are the public getters
// (getX/isX, named x) and public fields; setters and fields of any access fill known properties
// when reading. Numbers are stored as Long or Double; a null @ServerTimestamp property is stored
// as the time of the write.
package com.google.firebase.firestore;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class DocumentMapper {
    /** What a field lookup returns for a field the document does not have. */
    static final Object MISSING = new Object();

    private static final Map<Class<?>, Map<String, Property>> properties = new ConcurrentHashMap<>();

    private DocumentMapper() {
    }

    private static final class Property {
        final String name;
        Method getter;
        Field publicField;
        Method setter;
        Field field;
        boolean serverTimestamp;

        Property(String name) {
            this.name = name;
        }
    }

    // ---- writing ----

    /** The stored form of a document written from a Map or a bean. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serializeDocument(Object data, Date writeTime) {
        Object value = serialize(data, writeTime);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: " + data.getClass().getName());
        }
        return (Map<String, Object>) value;
    }

    static Object serialize(Object o, Date writeTime) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof DocumentReference) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        if (o instanceof Float || o instanceof Double) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Number) {
            throw new IllegalArgumentException("Numbers of type " + o.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) {
            throw new IllegalArgumentException("Characters are not supported, please use Strings");
        }
        if (o instanceof Date) {
            return new Date(((Date) o).getTime());
        }
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), serialize(entry.getValue(), writeTime));
            }
            return result;
        }
        if (o instanceof Collection) {
            if (!(o instanceof List)) {
                throw new IllegalArgumentException("Serializing Collections is not supported, please use Lists instead");
            }
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) {
                result.add(serialize(item, writeTime));
            }
            return result;
        }
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Property property : propertiesOf(o.getClass()).values()) {
            Object value;
            try {
                value = property.getter != null ? property.getter.invoke(o) : property.publicField.get(o);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not serialize object. " + e, e);
            }
            // Firestore writes such a property as a server-timestamp marker that its backend fills
            // in. This stub stores the writeTime its caller passes instead, so the value comes
            // from the device clock at the time of the write.
            if (property.serverTimestamp && value == null) {
                value = writeTime;
            }
            result.put(property.name, serialize(value, writeTime));
        }
        return result;
    }

    // ---- reading ----

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        return type.cast(convert(data, type));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object o, Type type) {
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                return convertMap(o, arguments[1]);
            }
            if (List.class.isAssignableFrom(raw)) {
                return convertList(o, arguments[0]);
            }
            type = raw;
        }
        if (type instanceof WildcardType) {
            return convert(o, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return deepCopy(o);
        }
        if (!(type instanceof Class)) {
            throw new RuntimeException("Could not deserialize object. Generic arrays are not supported, please use Lists instead");
        }
        Class<?> c = (Class<?>) type;
        if (o == null) {
            return null;
        }
        if (c == Object.class) {
            return deepCopy(o);
        }
        if (c == String.class) {
            if (o instanceof String) return o;
        } else if (c == Boolean.class || c == boolean.class) {
            if (o instanceof Boolean) return o;
        } else if (c == Integer.class || c == int.class) {
            if (o instanceof Long || o instanceof Double) {
                double value = ((Number) o).doubleValue();
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) return ((Number) o).intValue();
                throw deserializeError("Numeric value out of 32-bit integer range: " + value + ". Did you mean to use a long or double instead of an int?");
            }
        } else if (c == Long.class || c == long.class) {
            if (o instanceof Long) return o;
            if (o instanceof Double) {
                double value = (Double) o;
                if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) return (long) value;
                throw deserializeError("Numeric value out of 64-bit long range: " + value + ". Did you mean to use a double instead of a long?");
            }
        } else if (c == Double.class || c == double.class || c == Float.class || c == float.class) {
            if (o instanceof Double || o instanceof Long) {
                if (o instanceof Long && (long) (double) (Long) o != (Long) o) {
                    throw deserializeError("Loss of precision while converting number to double: " + o + ". Did you mean to use a 64-bit long instead?");
                }
                double value = ((Number) o).doubleValue();
                return c == Float.class || c == float.class ? (Object) (float) value : (Object) value;
            }
        } else if (c == Date.class) {
            if (o instanceof Date) return new Date(((Date) o).getTime());
        } else if (c == DocumentReference.class) {
            if (o instanceof DocumentReference) return o;
        } else if (c.isEnum()) {
            if (o instanceof String) {
                try {
                    return Enum.valueOf((Class) c, (String) o);
                } catch (IllegalArgumentException e) {
                    throw deserializeError("Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
                }
            }
        } else if (Map.class.isAssignableFrom(c)) {
            return convertMap(o, Object.class);
        } else if (List.class.isAssignableFrom(c)) {
            return convertList(o, Object.class);
        } else if (c.isArray()) {
            throw deserializeError("Converting to Arrays is not supported, please use Lists instead");
        } else if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Character.class) {
            throw deserializeError("Deserializing values to " + c.getSimpleName() + " is not supported");
        } else if (o instanceof Map) {
            return toBean((Map<String, Object>) o, c);
        }
        throw deserializeError("Failed to convert value of type " + o.getClass().getName() + " to " + c.getSimpleName());
    }

    private static Map<String, Object> convertMap(Object o, Type valueType) {
        if (o == null) return null;
        if (!(o instanceof Map)) {
            throw deserializeError("Expected a Map while deserializing, but got a " + o.getClass().getName());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
            result.put((String) entry.getKey(), convert(entry.getValue(), valueType));
        }
        return result;
    }

    private static List<Object> convertList(Object o, Type itemType) {
        if (o == null) return null;
        if (!(o instanceof List)) {
            throw deserializeError("Expected a List, but got a " + o.getClass().getName());
        }
        List<Object> result = new ArrayList<>();
        for (Object item : (List<?>) o) {
            result.add(convert(item, itemType));
        }
        return result;
    }

    private static Object toBean(Map<String, Object> data, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw deserializeError("Class " + c.getName() + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. " + e, e);
        }
        Map<String, Property> known = propertiesOf(c);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Property property = known.get(entry.getKey());
            try {
                if (property != null && property.setter != null) {
                    property.setter.invoke(bean, convert(entry.getValue(), property.setter.getGenericParameterTypes()[0]));
                } else if (property != null && property.field != null) {
                    property.field.set(bean, convert(entry.getValue(), property.field.getGenericType()));
                } else {
                    Log.w("Firestore", "No setter/field for " + entry.getKey() + " found on class " + c.getName());
                }
            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                throw new RuntimeException("Could not deserialize object. " + e, e);
            }
        }
        return bean;
    }

    private static RuntimeException deserializeError(String reason) {
        return new RuntimeException("Could not deserialize object. " + reason);
    }

    // ---- bean properties ----

    private static Map<String, Property> propertiesOf(Class<?> c) {
        Map<String, Property> found = properties.get(c);
        if (found != null) return found;
        found = new TreeMap<>();
        for (Method method : c.getMethods()) {
            String name = method.getName();
            if ((name.startsWith("get") || name.startsWith("is")) && !name.equals("getClass")
                    && method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() != Void.TYPE && method.getParameterTypes().length == 0
                    && !method.isBridge()) {
                Property property = property(found, serializedName(name));
                property.getter = method;
                property.serverTimestamp |= method.isAnnotationPresent(ServerTimestamp.class);
            }
        }
        for (Field field : c.getFields()) {
            int modifiers = field.getModifiers();
            if (field.getDeclaringClass() != Object.class && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                Property property = property(found, field.getName());
                property.publicField = field;
                property.serverTimestamp |= field.isAnnotationPresent(ServerTimestamp.class);
            }
        }
        for (Class<?> current = c; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && !Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() == Void.TYPE && method.getParameterTypes().length == 1) {
                    Property property = found.get(serializedName(method.getName()));
                    if (property != null && property.setter == null) {
                        method.setAccessible(true);
                        property.setter = method;
                    }
                }
            }
            for (Field field : current.getDeclaredFields()) {
                Property property = found.get(field.getName());
                if (property != null && property.field == null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    property.field = field;
                    property.serverTimestamp |= field.isAnnotationPresent(ServerTimestamp.class);
                }
            }
        }
        properties.put(c, found);
        return found;
    }

    private static Property property(Map<String, Property> found, String name) {
        Property property = found.get(name);
        if (property == null) {
            property = new Property(name);
            found.put(name, property);
        }
        return property;
    }

    /** getFoo, setFoo and isFoo name the property foo: the leading capitals are lowered. */
    private static String serializedName(String methodName) {
        String prefix = methodName.startsWith("is") ? "is" : methodName.substring(0, 3);
        char[] chars = methodName.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // ---- stored values ----

    @SuppressWarnings("unchecked")
    static Object deepCopy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) o).entrySet()) {
                copy.put(entry.getKey(), deepCopy(entry.getValue()));
            }
            return copy;
        }
        if (o instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) o) {
                copy.add(deepCopy(item));
            }
            return copy;
        }
        if (o instanceof Date) {
            return new Date(((Date) o).getTime());
        }
        return o;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object getField(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /** Sets the value at a dotted field path, making the maps on the way. */
    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = current.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                current.put(parts[i], child);
            }
            current = (Map<String, Object>) child;
        }
        current.put(parts[parts.length - 1], value);
    }

    /** Firestore's value order: null, booleans, numbers (NaN first), dates, strings, references, arrays, maps. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int typeA = typeOrder(a), typeB = typeOrder(b);
        if (typeA != typeB) return typeA < typeB ? -1 : 1;
        switch (typeA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: {
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // When one side is a Long and the other a Double, both are compared as doubles
                // here. Firestore compares a long with a double exactly. For example, the Long
                // 9007199254740993 (2^53+1) becomes 9007199254740992.0 as a double, so it compares
                // equal to that Double here, while Firestore orders the Long after it.
                double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
                if (Double.isNaN(x)) return Double.isNaN(y) ? 0 : -1;
                if (Double.isNaN(y)) return 1;
                return x < y ? -1 : x > y ? 1 : 0;
            }
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                // References are compared as whole path strings here, while Firestore compares
                // them one path segment at a time. For example, "a/b" sorts after "a-x/y" here
                // because '/' is greater than '-'. Firestore puts "a/b" first because the segment
                // "a" is a prefix of "a-x".
                return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
            case 6: {
                List<Object> x = (List<Object>) a, y = (List<Object>) b;
                for (int i = 0; i < x.size() && i < y.size(); i++) {
                    int result = compare(x.get(i), y.get(i));
                    if (result != 0) return result;
                }
                return Integer.compare(x.size(), y.size());
            }
            default: {
                Iterator<Map.Entry<String, Object>> x = new TreeMap<>((Map<String, Object>) a).entrySet().iterator();
                Iterator<Map.Entry<String, Object>> y = new TreeMap<>((Map<String, Object>) b).entrySet().iterator();
                while (x.hasNext() && y.hasNext()) {
                    Map.Entry<String, Object> entryX = x.next(), entryY = y.next();
                    int result = entryX.getKey().compareTo(entryY.getKey());
                    if (result == 0) result = compare(entryX.getValue(), entryY.getValue());
                    if (result != 0) return result;
                }
                return Boolean.compare(x.hasNext(), y.hasNext());
            }
        }
    }

    private static int typeOrder(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof Date) return 3;
        if (o instanceof String) return 4;
        if (o instanceof DocumentReference) return 5;
        if (o instanceof List) return 6;
        return 7;
    }
}
