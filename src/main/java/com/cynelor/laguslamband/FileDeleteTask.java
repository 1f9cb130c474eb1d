/*
 * Runs the deletions on an AsyncTask worker and hands the combined result to a callback on the
 * main thread.
 */
package com.cynelor.laguslamband;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by execute(path, ...) off the main thread, then reports on the main
 * thread whether every one of them was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps trying every path after a failure: with two paths, a missing second one
            // gives true & false = false, and no paths give true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
