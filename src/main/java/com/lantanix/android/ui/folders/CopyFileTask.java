/*
 * Copies one file to a destination on a background AsyncTask, then stores the destination as the
 * result and calls BaseAsyncOperation's finish(). Callers build it with two non-null files, call
 * start(), and read getFile() after completion; until onPostExecute runs, getFile() returns null.
 */
package com.lantanix.android.ui.folders;

import android.os.AsyncTask;

import com.lantanix.android.async.BaseAsyncOperation;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.io.File;

public class CopyFileTask extends BaseAsyncOperation {
    private static final String TAG = CopyFileTask.class.getSimpleName();
    private final File file;
    private final File destination;
    private File result;

    public CopyFileTask(File file, File destination) {
        checkParameter(file, destination);
        this.file = file;
        this.destination = destination;
    }

    /**
     * Throws IllegalArgumentException from the constructor before any field is assigned, so a task
     * with a null source or destination is never built.
     */
    private void checkParameter(Object... params) {
        for (Object param : params) {
            if (param == null) {
                throw new IllegalArgumentException("param in CopyFileTask cannot be null");
            }
        }
    }

    public void start() {
        new CopyFile().execute();
    }

    public File getFile() {
        return result;
    }

    private class CopyFile extends AsyncTask<Void, Void, File> {

        @Override
        protected File doInBackground(Void... voids) {
            Log.d(TAG, "trying copy file: " + file.getAbsolutePath() + " to " + destination.getAbsolutePath());
            Util.copyFile(file, destination);
            // The result is the destination File given to the constructor; the return value of
            // Util.copyFile is not examined here.
            return destination;
        }

        @Override
        protected void onPostExecute(File file) {
            // Runs on the main thread, and the result is stored before finish() is called.
            CopyFileTask.this.result = file;
            Log.d(TAG, "returning results: " + String.valueOf(result));
            finish();
        }
    }
}
