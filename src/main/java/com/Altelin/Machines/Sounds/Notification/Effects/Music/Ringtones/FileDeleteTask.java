/*
 * AudioCacheMap uses this to remove an evicted item's file. Only the first path passed to execute
 * is read, and a null callback skips the report.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread, then reports on the
 * main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // Success is judged by whether the file still exists, so a path that was already absent
        // also counts as success.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onFinished(success);
    }
}
