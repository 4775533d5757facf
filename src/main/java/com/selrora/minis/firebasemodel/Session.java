/*
 * Builds the record of one app use session for a device serial number. The constructor stamps the
 * start time, draws a random session key and copies the phone's manufacturer and model; the
 * remaining fields hold defaults or are assigned directly, as all fields are public.
 */
package com.selrora.minis.firebasemodel;

import android.os.Build;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.Random;

/**
 * All the session details of a use session.
 */
public class Session {
    public String embeddedVersion = "";
    public String status = "started";
    public String serialNumber;
    public String model = "";
    public String manufacturer = "";
    public String platform = "mobile";
    public String osName = "android";
    public String applicationVersion = "9";

    /**
     * Wall-clock milliseconds at construction.
     */
    public long startMillis;
    public long sessionKey;

    /**
     * Left at 0.0 by the constructor.
     */
    public double duration;

    @ServerTimestamp
    public Date timestamp;

    public Session(String serialNumber) {
        startMillis = System.currentTimeMillis();
        this.serialNumber = serialNumber;

        Random random = new Random();
        // Any long value, negatives included.
        sessionKey = random.nextLong();

        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
    }
}
