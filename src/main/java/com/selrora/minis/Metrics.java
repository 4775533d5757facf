/*
 * Holds process-wide session telemetry in static fields and writes it to Firestore. startSession
 * creates a Session, adds it under devices/<serial>/sessions and keeps the returned document once
 * that write succeeds; it also clears the background timer and voltage range. markBackground and
 * markForeground accumulate time spent in the background, while recordEvent and recordEventTime
 * append timestamped entries per tag to an in-memory map. reportSession and flushEvents push the
 * totals and the event map to the session document. The recorders do nothing until a session
 * exists, and the uploads also wait for its document.
 */
package com.selrora.minis;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selrora.minis.firebasemodel.Session;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Metrics {

    public static String company = "acmecorp";
    public static String devicesCollection = "devices";

    /**
     * UploadFirmwareActivity closes itself while this is false; none of the methods in this class
     * check it.
     */
    public static boolean enabled = false;

    public static String uid = "Unknown";

    /**
     * Sent as-is by reportSession, so -1 is reported when no id was set.
     */
    public static int hwid = -1;

    public static int receivedCount = 0;
    public static int errorCount = 0;
    public static long backgroundStartMillis = 0;
    public static long backgroundTimeMillis = 0;
    public static float minVoltage = 0;
    public static float maxVoltage = 0;

    public static Session session;

    public static DocumentReference sessionDocument;
    public static String latestFirmwareVersion;
    public static String firmwareVersion = "-";
    public static String locale = "-";
    /**
     * Maps a tag to its list of entries; startSession creates it empty, and before the first
     * session it is null, which makes recordEvent and recordEventTime return early.
     */
    static Map<String, ArrayList<Object>> events;

    /**
     * Pairs with markForeground: the start time stored here is what markForeground subtracts.
     */
    public static void markBackground () {
        backgroundStartMillis = System.currentTimeMillis();
    }

    /**
     * No-op until markBackground has run; startSession resets backgroundStartMillis to 0.
     */
    public static void markForeground () {
        if (Metrics.backgroundStartMillis <= 0) return;

        // Adds the elapsed time, e.g. a start of 10000 and a now of 13500 adds 3500 ms to the
        // total.
        backgroundTimeMillis += (System.currentTimeMillis() - Metrics.backgroundStartMillis);
    }

    public static void setFirmwareVersion (String v) {
        firmwareVersion.equals("-");
        Metrics.firmwareVersion = v;
    }

    /**
     * Uses the system display metrics, giving for example "1080 x 1920".
     */
    private static String screenResolution() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return width + " x " + height ;
    }

    /**
     * Writes totals up to now onto the session document; duration is measured from
     * session.startMillis, so each later call reports a longer value. Returns silently until the
     * document from startSession has arrived.
     */
    public static void reportSession() {
        if (session == null | sessionDocument == null) return;

        Map<String, Object> map = new HashMap<>();

        map.put("duration",System.currentTimeMillis() - session.startMillis);
        map.put("status","finished");
        map.put("firmware_version", Metrics.firmwareVersion);
        map.put("background_time", Metrics.backgroundTimeMillis);
        map.put("uid",Metrics.uid);
        map.put("hwid",Metrics.hwid);
        map.put("resolution",screenResolution());
        map.put("android_sdk_level",android.os.Build.VERSION.SDK_INT);
        map.put("android_version_code", 9);
        map.put("os_locale", Resources.getSystem().getConfiguration().locale.toString());
        map.put("locale", Metrics.locale);
        map.put("sessionKey", session.sessionKey);
        map.put("maxVoltage", Metrics.maxVoltage);
        map.put("minVoltage", Metrics.minVoltage);


        // Firestore update writes only these keys and leaves other fields on the document in
        // place.
        sessionDocument.update(map);
    }

    public static void startSession(String serial) {
        Log.d("Metrics", "New Session created with: " + serial);

        session = new Session(serial);
        events = new HashMap<>();
        // Cleared so reports and flushes skip until the new session's add completes, instead of
        // writing into the previous session's document.
        sessionDocument = null;
        logSessionEvent("Session created");


        FirebaseFirestore.getInstance().collection(devicesCollection).document(Metrics.session.serialNumber).collection("sessions").add(Metrics.session).
                addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(Task<DocumentReference> task) {
                        if (task.isSuccessful()) {
                            Metrics.sessionDocument = task.getResult();
                        } else {
                            // On failure the session is dropped, so recording and reporting stop
                            // until startSession runs again.
                            Metrics.session = null;
                            Log.e("Metrics", task.getException().getMessage());
                        }
                    }
                });
        // These resets run right after the add is queued, before its callback, so they apply to
        // the new session.
        backgroundStartMillis = 0;
        backgroundTimeMillis = 0;
        minVoltage = 0;
        maxVoltage = 0;
    }



    public static void logSessionEvent(String msg) {
        if (session == null) return;
    }



    public static void recordEventTime(String tag) {
        if (session == null) return;
        if (events == null) return;

        ArrayList<Object> list = events.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            events.put(tag, list);
        }

        // Stores milliseconds since session start as an int; an event 2.5 s in records 2500.
        list.add((int) (System.currentTimeMillis() - session.startMillis));
    }

    public static void recordEvent(String tag, String msg) {
        if (session == null) return;
        if (events == null) return;

        ArrayList<Object> list = events.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            events.put(tag, list);
        }

        // LinkedHashMap keeps T before D in insertion order.
        Map<String, Object> map = new LinkedHashMap<>();

        map.put("T", (int) (System.currentTimeMillis() - session.startMillis));
        map.put("D", msg);

        list.add(map);
    }

    /**
     * Replaces the whole events/events document with the current map; entries stay in memory, so
     * each flush resends everything recorded so far in the session.
     */
    public static void flushEvents() {
        if (events == null | Metrics.sessionDocument == null) return;

        Metrics.sessionDocument.collection("events").document("events").set(events);
    }
}
