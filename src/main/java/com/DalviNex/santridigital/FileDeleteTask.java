/*
 * Deletes one file off the main thread. execute runs doInBackground on a worker thread, which
 * deletes only the first path given. AsyncTask then passes the Boolean result to onPostExecute on
 * the main thread, and onPostExecute forwards it to the callback.
 */
package com.DalviNex.santridigital;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Needs at least one path, and any path after the first is ignored. File.delete gives
        // false when the file is missing or is a directory that isn't empty, so false doesn't say
        // which of these happened.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the callback may touch views.
        callback.onDeleted(deleted);
    }
}
