/*
 * Takes the path as the first execute argument, deletes it with File.delete on a background
 * thread, and passes that call's result to the listener on the main thread.
 */
package com.pelnoren.lagukunanta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener may be null; the file is deleted either way.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
