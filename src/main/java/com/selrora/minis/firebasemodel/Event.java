/*
 * Firestore data object for one logged app event: an event string, an optional extra string and a
 * timestamp, each exposed as a bean property through its getter and setter pair.
 */
package com.selrora.minis.firebasemodel;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class Event {
    String event;
    String extra;
    /**
     * Neither constructor sets this, so while it stays null Firestore fills in the server's write
     * time.
     */
    @ServerTimestamp
    Date timestamp;

    public Event(String event) {
        this.event = event;
    }

    public Event(String event, String extra) {
        this.event = event;
        this.extra = extra;
    }

    public String getEvent() {
        return event;
    }

    public String getExtra() {
        return extra;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
