/*
 * Plain data object for one user feedback report, holding the sender's name, email, title and
 * message together with a small map of device details filled in at construction.
 */
package com.selrora.minis.firebasemodel;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Feedback {
    public Map<String, String> info = new HashMap<>();
    public String message;
    public String name;
    public String title;
    public String email;

    public Feedback(String name, String message, String title, String email, String resolution) {
        this.name = name;
        this.message = message;
        this.title = title;
        this.email = email;

        // Each report gets the device SDK level, the fixed app version string "9" and the caller's
        // resolution value under these three keys.
        info.put("OS", "Android SDK Level: " + Build.VERSION.SDK_INT);
        info.put("app_version", "9");
        info.put("resolution", resolution);
    }
}
