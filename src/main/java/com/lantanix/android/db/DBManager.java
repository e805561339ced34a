/*
 * Owns the app's single SQLite database and hands the table work to four helper classes. Create,
 * upgrade and downgrade each call the tracker-event, item, MRU and IAP-confirmation helpers in the
 * same order. One lazily built instance is shared process-wide through getDBManager. exportDB
 * copies the database file to external storage by running a cp command and returns the copied
 * file, or null if the copy fails.
 */
package com.lantanix.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantanix.android.HTApplication;
import com.lantanix.android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class DBManager extends SQLiteOpenHelper {
    public static final int DB_VERSION = 6;
    public static final String DB_NAME = "lantanix.master";

    /**
     * Being volatile, together with the double-checked lock in getDBManager, ensures that other
     * threads never see a partly built instance.
     */
    private static volatile DBManager inst;
    private static final String TAG = DBManager.class.getSimpleName();


    public static DBManager getDBManager() {
        if (inst == null) {
            synchronized (DBManager.class) {
                if (inst == null) {
                    inst = new DBManager();
                }
            }
        }
        return inst;
    }

    private DBManager() {
        super(HTApplication.getAppContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Clears all tables by recreating them.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // onCreate is run again on the already open database, so clearing relies on each helper's
        // create replacing or emptying the tables that already exist.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four helpers' create calls share one transaction and are committed together by
        // setTransactionSuccessful.
        db.beginTransaction();
        TrackerEventDBHelper.create(db);
        HTItemDBHelper.create(db);
        MRUDBHelper.create(db);
        IAPConfirmationDBHelper.create(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TrackerEventDBHelper.upgrade(db, oldVersion, newVersion);
        HTItemDBHelper.upgrade(db, oldVersion, newVersion);
        MRUDBHelper.upgrade(db, oldVersion, newVersion);
        IAPConfirmationDBHelper.upgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades go through the upgrade path with oldVersion greater than newVersion, so each
        // helper's upgrade must handle that direction. Without this override, SQLiteOpenHelper's
        // default onDowngrade throws.
        onUpgrade(db, oldVersion, newVersion);

    }

    /**
     * Copies the database file into the app's external files directory.
     *
     * @return File instance that is the exported version of the database, or null on failure
     */
    public File exportDB() {
        Context appContext = HTApplication.getAppContext();
        File output = new File(appContext.getExternalFilesDir(null), DB_NAME);
        // A stale export is removed first, so the existence check after the copy reflects only
        // this run.
        if (output.exists()) {
            output.delete();
        }

        File originalPath = appContext.getDatabasePath(DB_NAME);
        if (!originalPath.exists()) {
            Log.e(TAG, "db original path doesnt exist." + originalPath.getAbsolutePath());
            return null;
        }

        String cmd = "cp ".concat(originalPath.getAbsolutePath())
                .concat(" ")
                .concat(output.getAbsolutePath());
        Log.i(TAG, "exec command: " + cmd);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            // waitFor blocks until cp exits, but its exit code is not checked; success is judged
            // afterwards only by whether the output file exists.
            process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "Error executing exportDB command" + e.toString(), e);
            return null;
        } finally {
            // The three streams of the process are closed and the process is destroyed on every
            // path, including the failure return inside catch.
            if (process != null) {
                closeQuietly(process.getOutputStream());
                closeQuietly(process.getInputStream());
                closeQuietly(process.getErrorStream());
                process.destroy();
            }
        }
        if (!output.exists()) {
            Log.e(TAG, "output path doesn't exist: " + output.getAbsolutePath());
            output = null;
        }
        return output;
    }

    /**
     * Errors from close are swallowed so that cleanup in the finally block cannot replace the
     * export's result with an exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

}
