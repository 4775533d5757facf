// Stand-in for the unserved Firebase Firestore library: keeps the store's documents in the file
// documents.json of a folder, named by the system property "minis.firestore.dir"; by default the
// folder "firestore" in the app's files folder (beside the Storage stand-in's "storage"). The file is
// read when the store is created and written again after each change. It is one JSON object: each
// document's path ("firmwares/2.2.0") -> an object of its fields. Values keep their types: strings,
// true/false, null, whole numbers (long), numbers with a point or an exponent (double), objects (maps)
// and arrays (lists); a date is {"__date": "2024-03-01T12:00:00Z"} (UTC, milliseconds optional) and a
// document reference {"__ref": "collection/id"}.
package com.google.firebase.firestore;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class DocumentFolder {
    private static final String DATE = "__date", REFERENCE = "__ref";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File file;

    private DocumentFolder(File folder) {
        file = new File(folder, "documents.json");
    }

    /** The folder of the setting or of the app; null (documents in memory only) with neither. */
    static DocumentFolder of(Object application) {
        String setting = System.getProperty("minis.firestore.dir");
        if (setting != null && !setting.isEmpty()) return new DocumentFolder(new File(setting));
        if (application instanceof Context) return new DocumentFolder(new File(((Context) application).getFilesDir(), "firestore"));
        return null;
    }

    /** Puts the file's documents into the store; a file that is not such JSON stops the app with its error. */
    void load(FirebaseFirestore firestore, Map<String, Map<String, Object>> documents) {
        if (!file.exists()) return;
        try {
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            JSONObject stored = (JSONObject) new JSONTokener(new String(bytes, UTF_8)).nextValue();
            for (Iterator<String> paths = stored.keys(); paths.hasNext(); ) {
                String path = paths.next();
                new DocumentReference(firestore, path); // checks the path
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) read(firestore, stored.getJSONObject(path));
                documents.put(path, fields);
            }
        } catch (IOException | JSONException | ClassCastException | ParseException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not read the Firestore documents of " + file + ": " + e.getMessage(), e);
        }
    }

    /** Writes all documents; a failed write is logged and the store goes on in memory. */
    void save(Map<String, Map<String, Object>> documents) {
        StringBuilder json = new StringBuilder();
        write(json, documents, "");
        File temporary = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(json.append('\n').toString().getBytes(UTF_8));
        } catch (IOException e) {
            Log.e("Firestore", "Could not write " + temporary + ": " + e);
            return;
        }
        if (!temporary.renameTo(file)) Log.e("Firestore", "Could not replace " + file);
    }

    private static Object read(FirebaseFirestore firestore, Object json) throws JSONException, ParseException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof Integer) return ((Integer) json).longValue();
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(read(firestore, ((JSONArray) json).get(i)));
            return list;
        }
        if (!(json instanceof JSONObject)) return json; // String, Boolean, Long or Double
        JSONObject object = (JSONObject) json;
        if (object.length() == 1 && object.has(DATE)) return dateFormat(object.getString(DATE)).parse(object.getString(DATE));
        if (object.length() == 1 && object.has(REFERENCE)) return new DocumentReference(firestore, object.getString(REFERENCE));
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, read(firestore, object.get(key)));
        }
        return map;
    }

    /** JSON with two-space indents; a double is written as Java writes it (2.0, 1.0E20), so it stays a double. */
    private static void write(StringBuilder out, Object value, String indent) {
        if (value instanceof Date) {
            out.append("{\"" + DATE + "\": ").append(quote(dateFormat(".").format((Date) value))).append('}');
        } else if (value instanceof DocumentReference) {
            out.append("{\"" + REFERENCE + "\": ").append(quote(((DocumentReference) value).path)).append('}');
        } else if (value instanceof Map || value instanceof List) {
            boolean map = value instanceof Map;
            Collection<?> items = map ? ((Map<?, ?>) value).entrySet() : (List<?>) value;
            out.append(map ? '{' : '[');
            String separator = "\n";
            for (Object item : items) {
                out.append(separator).append(indent).append("  ");
                if (map) {
                    out.append(quote((String) ((Map.Entry<?, ?>) item).getKey())).append(": ");
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(out, item, indent + "  ");
                separator = ",\n";
            }
            out.append(items.isEmpty() ? "" : "\n" + indent).append(map ? '}' : ']');
        } else if (value instanceof String) {
            out.append(quote((String) value));
        } else {
            out.append(value); // null, true/false, a Long or a Double
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    /** ISO 8601 in UTC: with milliseconds when the text has a point, else whole seconds. */
    private static SimpleDateFormat dateFormat(String text) {
        SimpleDateFormat format = new SimpleDateFormat(text.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
