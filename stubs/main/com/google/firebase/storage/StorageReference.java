// Stand-in for the unserved Firebase Storage library: a path to an object, read from the file at
// that path under FirebaseStorage's folder on a background thread; the Task completes on the
// main thread, and fails like the real one when the object is missing or larger than maxBytes.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Objects are read from local files instead of being downloaded from Cloud Storage, so getBytes
 * needs no network.
 */
public class StorageReference {
    private static final String UNKNOWN_ERROR = "An unknown error occurred, please check the HTTP result code and inner exception for server response.";

    /** The object's path without leading or trailing slashes. */
    private final String path;

    StorageReference(String location) {
        String trimmed = location == null ? "" : location;
        while (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        this.path = trimmed;
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                Exception error = null;
                try {
                    bytes = read(maxDownloadSizeBytes);
                } catch (StorageException e) {
                    error = e;
                } catch (IOException e) {
                    error = new StorageException(UNKNOWN_ERROR, e);
                }
                final byte[] result = bytes;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) source.setException(failure);
                        else source.setResult(result);
                    }
                });
            }
        }, "StorageReference.getBytes").start();
        return source.getTask();
    }

    private byte[] read(long maxDownloadSizeBytes) throws StorageException, IOException {
        File folder = FirebaseStorage.folder();
        File file = new File(folder, path);
        // A path whose canonical form leads outside the folder, for example through "..", is
        // reported as a missing object; this check is specific to the local folder of this stub.
        if (path.isEmpty() || !file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new StorageException("Object does not exist at location.");
        }
        if (file.length() > maxDownloadSizeBytes) {
            throw new StorageException(UNKNOWN_ERROR, new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) break;
                read += count;
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
