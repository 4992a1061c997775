/*
 * Runs one File.delete on AsyncTask's background thread and hands the boolean to the listener in
 * onPostExecute.
 */
package com.lannerel.trippiered;

import android.os.AsyncTask;

import java.io.File;

/**
 * FileDeleter — deletes one file off the main thread: {@code new FileDeleter(listener).execute(path)}.
 * The listener hears the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Result of a {@link FileDeleter}. */
    public interface FileDeleteListener {
        /** @param success true when the file was deleted */
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is read, so exactly one is expected; delete() gives false alike for
        // a missing file, a non-empty directory or a refused deletion.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFileDeleted(deleted);
    }
}
