/*
 * Runs the deletions on AsyncTask's background thread and delivers one combined result to the
 * listener on the main thread.
 */
package com.JalneMex.newsound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports whether all went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure; with two
            // paths where only the first fails, the second is deleted and false is returned.
            success &= new File(path).delete();
        }
        // With no paths at all, the result is true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null, in which case the result is dropped.
        if (listener != null) listener.onDeleteResult(success);
    }
}
