/*
 * Debug screen whose preference rows and two footer buttons run database actions: resetting the
 * database, logging stored tracker events by direction, exporting the database file, and
 * refreshing batches and shares from the server. The preference keys only identify rows in the
 * loaded XML, and the click listeners attached in onCreate do the work. Database work that may be
 * slow runs on plain threads and posts its toasts back with runOnUiThread. Refreshes go through
 * launchRefresh, which starts batch and share operations and sends their results to toasts or to
 * showServerExceptionDialog.
 */
package com.lantanix.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lantanix.android.BasePreferenceActivity;
import com.lantanix.android.R;
import com.lantanix.android.db.DBManager;
import com.lantanix.android.db.TrackerEventDBHelper;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.model.TrackerEvent.Direction;
import com.lantanix.android.operation.RefreshSRTBatchPageOperation;
import com.lantanix.android.operation.RefreshSRTSharePageOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.io.File;
import java.util.List;

public class DbDebugActivity extends BasePreferenceActivity {

    /**
     * Each key names a row in dp_debug_preferences that onCreate looks up and turns into an action
     * trigger; a key missing from that XML makes findPreference return null, and onCreate then
     * fails at the setTitle call that follows.
     */
    public static final String KEY_CLEARDB = "fakepref.dbdebug.cleardb";
    public static final String KEY_REFRESH_SENT = "fakepref.dbdebug.refreshsent";
    public static final String KEY_REFRESH_RECEIVED = "fakepref.dbdebug.refreshreceived";
    public static final String KEY_QUERY_RECEIVED = "fakepref.dbdebug.queryreceived";
    public static final String KEY_QUERY_SENT = "fakepref.dbdebug.querysent";
    public static final String KEY_EXPORT_DB = "fakepref.dbdebug.exportdb";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ic_2_action_settings);
        setTitle("DB Actions");

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.dp_debug_preferences);

        Preference clearDb = findPreference(KEY_CLEARDB);
        clearDb.setTitle("Clear DB");
        clearDb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The reset runs off the UI thread because it works on the writable database, so
                // the completion toast has to be posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DBManager dbman = DBManager.getDBManager();
                        // Calling the helper's onUpgrade from version 0 to 1 reuses its upgrade
                        // path as the reset; what is dropped or recreated is decided inside
                        // DBManager.
                        dbman.onUpgrade(
                                dbman.getWritableDatabase(), 0, 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DbDebugActivity.this, "Clear complete.", Toast.LENGTH_LONG)
                                .show();
                            }
                        });
                    }
                }).start();
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference refreshReceived = findPreference(KEY_REFRESH_RECEIVED);
        refreshReceived.setTitle("Refresh Received");
        refreshReceived.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder adb = new AlertDialog.Builder(DbDebugActivity.this);
                adb.setTitle("Refresh Received what?");
                String[] items = new String[] {
                        "Batches", "Shares", "All"
                };
                // The item position maps to flags: 0 is batches only, 1 is shares only and 2 is
                // both; any other position leaves both false, and launchRefresh then starts
                // nothing.
                adb.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean doBatch = false, doShare = false;
                        switch (which) {
                            case 0:
                                doBatch = true;
                                break;
                            case 1:
                                doShare = true;
                                break;
                            case 2:
                                doBatch = true;
                                doShare = true;
                                break;
                            default:
                                break;

                        }
                        launchRefresh(doBatch, doShare, Direction.IN);
                    }
                });
                // A null listener lets Cancel simply dismiss the dialog.
                adb.setNegativeButton("Cancel", null);
                adb.show();
                return true;
            }
        });

        Preference refreshSent = findPreference(KEY_REFRESH_SENT);
        refreshSent.setTitle("Refresh Sent");
        refreshSent.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder adb = new AlertDialog.Builder(DbDebugActivity.this);
                adb.setTitle("Refresh Sent what?");
                String[] items = new String[] {
                        "Batches", "Shares", "All"
                };
                // Same position-to-flag mapping as the received dialog, but the refresh targets
                // Direction.OUT.
                adb.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        boolean doBatch = false, doShare = false;
                        switch (which) {
                            case 0:
                                doBatch = true;
                                break;
                            case 1:
                                doShare = true;
                                break;
                            case 2:
                                doBatch = true;
                                doShare = true;
                                break;
                            default:
                                break;

                        }
                        launchRefresh(doBatch, doShare, Direction.OUT);
                    }

                });
                adb.setNegativeButton("Cancel", null);
                adb.show();
                return true;
            }
        });

        Preference queryReceived = findPreference(KEY_QUERY_RECEIVED);
        queryReceived.setTitle("Query Received");
        queryReceived.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Loads every incoming tracker event on this background thread and logs
                        // each one; the toast only signals that the loop ended and reports no
                        // count.
                        List<TrackerEvent> list = TrackerEventDBHelper.getAllTrackerEvents(Direction.IN);
                        for (TrackerEvent object : list) {
                            Log.i("DB DEBUG QUERY RECEIVED", object.toString());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DbDebugActivity.this, "Query Received Complete.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
                return true;
            }
        });

        Preference querySent = findPreference(KEY_QUERY_SENT);
        querySent.setTitle("Query Sent");
        querySent.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same as the received query, but with Direction.OUT and its own log tag.
                        List<TrackerEvent> list = TrackerEventDBHelper.getAllTrackerEvents(Direction.OUT);
                        for (TrackerEvent object : list) {
                            Log.i("DB DEBUG QUERY SENT", object.toString());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DbDebugActivity.this, "Query Sent Complete.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
                return true;
            }
        });

        Preference exportDb = findPreference(KEY_EXPORT_DB);
        exportDb.setTitle("Export DB");
        // The summary is set to the text "null" each time the screen is created, so a path from an
        // earlier export is not shown after recreation.
        exportDb.setSummary("null");
        exportDb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // exportDB runs here on the UI thread, and a null return is the only failure
                // signal this listener checks.
                File outFile = DBManager.getDBManager().exportDB();
                if (outFile != null) {
                    Toast.makeText(DbDebugActivity.this, "db exported to " + outFile.getAbsolutePath() + ".", Toast.LENGTH_LONG)
                    .show();
                    // The summary keeps the last successful export path visible until a later
                    // export fails or the screen is created again.
                    exportDb.setSummary(outFile.getPath());
                } else {
                    Toast.makeText(DbDebugActivity.this, "Error exporting to db.", Toast.LENGTH_SHORT)
                    .show();
                    exportDb.setSummary("null");
                }
                return true;
            }
        });

        // The footer buttons skip the chooser dialog and always refresh both batches and shares
        // for one direction.
        Button button1 = new Button(DbDebugActivity.this);
        button1.setText("rapid refresh RECEIVED");
        button1.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                launchRefresh(true, true, Direction.IN);
            }
        });
        Button button2 = new Button(DbDebugActivity.this);
        button2.setText("rapid refresh SENT");
        button2.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                launchRefresh(true, true, Direction.OUT);
            }
        });
        LinearLayout buttonLayout = new LinearLayout(DbDebugActivity.this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.addView(button1);
        buttonLayout.addView(button2);
        // setListFooter places the button row below the preference list.
        setListFooter(buttonLayout);
    }

    /**
     * The guard stops a dialog from being built for an activity that is closing; the dialog itself
     * is posted to the UI thread, so callers on worker threads can use this method.
     */
    private void showServerExceptionDialog(final HTServerException ex) {
        if (this.isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = ex.getTitle();
                // A missing title or message on the exception falls back to the default error
                // strings.
                if (title == null) {
                    title = getResources().getString(R.string.error_default_title);
                }
                String message = ex.getMessage();
                if (message == null) {
                    message = getResources().getString(R.string.error_defualt_message);
                }
                AlertDialog.Builder adb = new AlertDialog.Builder(DbDebugActivity.this);
                adb.setTitle(title);
                adb.setMessage(message);
                adb.setPositiveButton(android.R.string.ok, null);
                adb.show();
            }
        });
    }

    /**
     * Starts the batch and share refreshes requested by the flags, each on its own, so with both
     * set two operations run at once and each reports its own toast or error dialog. For IN the
     * batch label reads RECEIVED and the share label IN; for OUT they read SENT and OUT.
     */
    private void launchRefresh(final boolean doBatch,
            final boolean doShare, final Direction dir) {

        final String batchDxnTxt;
        if (dir == Direction.IN)
            batchDxnTxt = "RECEIVED";
        else
            batchDxnTxt = "SENT";
        final String dxnTxtShare;
        if (dir == Direction.IN)
            dxnTxtShare = "IN";
        else
            dxnTxtShare = "OUT";

        if (doBatch) {
            // The batch operation takes a batch type derived from the direction, while the share
            // operation below takes the direction itself.
            new RefreshSRTBatchPageOperation(SRTBatch.BatchType.fromDirection(dir), new RefreshSRTBatchPageOperation.RefreshCB() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DbDebugActivity.this, "Refresh " + batchDxnTxt + " Complete.", Toast.LENGTH_LONG)
                            .show();
                        }
                    });
                }

                @Override
                public void onFailure(final HTServerException ex) {
                    Log.i("Refresh" + batchDxnTxt + "Action", "refresh failure: " + ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showServerExceptionDialog(ex);
                        }
                    });
                }
            }).start();
        }

        if (doShare) {
            new RefreshSRTSharePageOperation(dir, new RefreshSRTSharePageOperation.RefreshCB() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DbDebugActivity.this, "Refresh " + dxnTxtShare + " Complete.", Toast.LENGTH_LONG)
                            .show();
                        }
                    });
                }

                @Override
                public void onFailure(final HTServerException ex) {
                    Log.i("Refresh" + batchDxnTxt + "Action", "refresh failure: " + Util.getDetailedExceptionString(ex));
                    // Calling showServerExceptionDialog directly is enough here because that
                    // method posts the dialog to the UI thread itself.
                    showServerExceptionDialog(ex);
                }
            }).start();
        }

    }
}
