/*
 * Deletes files in the background and hands the result to an optional callback on the main thread.
 * With no paths at all, the result is true.
 */
package com.dralerio.djangklungremixfullbass;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files of the given paths in the background and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only when the file is still there, so a path that never
            // existed still reports success.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
