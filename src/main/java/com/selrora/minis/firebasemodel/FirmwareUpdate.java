/*
 * Firestore data object for one firmware update attempt from version from to version to. The
 * constructor records the start time, and each put call adds a log entry keyed by the milliseconds
 * elapsed since then. successful starts false and must be set explicitly; timestamp is filled by
 * Firestore with the server's write time while null.
 */
package com.selrora.minis.firebasemodel;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FirmwareUpdate {
    @ServerTimestamp
    Date timestamp;
    String from;
    String to;
    boolean successful = false;

    public Map<String, Object> logMap;

    /**
     * Private and without a getter or setter, so it serves only as the base for put's keys.
     */
    private long startTime;

    public FirmwareUpdate(String from, String to) {
        this.from = from;
        this.to = to;

        startTime = System.currentTimeMillis();

        logMap = new HashMap<>();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, Object> getLogMap() {
        return logMap;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTo() {
        return to;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void put(String kv){
        // Key is the elapsed time as a decimal string: a call made 1500 ms after construction
        // stores kv under "1500". A second call in the same millisecond replaces the first entry.
        logMap.put("" + (System.currentTimeMillis() - startTime), kv);

    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLogMap(Map<String, Object> logMap) {
        this.logMap = logMap;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
