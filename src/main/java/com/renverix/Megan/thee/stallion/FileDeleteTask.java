/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes paths[0], and onPostExecute passes the
 * result to the callback on the main thread.
 */
package com.renverix.Megan.thee.stallion;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then reports the result
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        // File.delete returns false instead of throwing, for a missing path or for a directory
        // that still holds files.
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean success) {
        callback.onFileDeleted(success);
    }
}
