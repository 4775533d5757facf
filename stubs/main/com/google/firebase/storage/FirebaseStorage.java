// Stand-in for the unserved Firebase Storage library: the objects are the files under a local
// folder, named by the system property "minis.storage.dir"; by default the folder "storage" in
// the app's files folder (java.io.tmpdir/minis-storage when there is no app to ask).
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }

    /** The folder read at the time of each download, so a changed setting takes effect. */
    static File folder() {
        String setting = System.getProperty("minis.storage.dir");
        if (setting != null && !setting.isEmpty()) {
            return new File(setting);
        }
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application != null) {
                return new File(application.getFilesDir(), "storage");
            }
        } catch (Exception e) {
            // no app to ask: fall through to the temporary folder
        }
        return new File(System.getProperty("java.io.tmpdir"), "minis-storage");
    }
}
