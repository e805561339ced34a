/*
 * Debug screen that walks the server folder tree one level per button press and prints the names
 * of the folders it finds, indented by depth. unpopulatedFolderIds holds the ids still to fetch,
 * starting with id 0. Each press starts a FolderContentsOperation for every queued id, and the
 * shared fetchCB callback removes finished ids, queues child folder ids and counts pendingOps down
 * until the level is done. A hidden panel instead looks up a file by name in the ht_files table,
 * shows its stored record, and then refreshes it through FileInfoOperation.
 */
package com.lantanix.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.BaseActivity;
import com.lantanix.android.db.DBManager;
import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.operation.FileInfoOperation;
import com.lantanix.android.operation.FolderContentsOperation;
import com.lantanix.android.util.HTServerException;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

public class FetchFoldersDebugActivity extends BaseActivity {
    protected static final String TAG = FetchFoldersDebugActivity.class.getSimpleName();

    /**
     * Operations started but not yet reported back; it changes only under the fetchCB monitor, and
     * reaching zero ends a level.
     */
    private int pendingOps = 0;
    /**
     * Number of completed levels; it also sets the indentation of the names added in onSuccess.
     */
    private int depthLevel = 0;
    private int successes = 0, failures = 0;

    /**
     * Folder ids queued for fetching; failed ids stay in the list, so the next press fetches them
     * again along with the next level.
     */
    private LinkedList<Long> unpopulatedFolderIds;
    /**
     * Collects the printed names from every level, so the text view always shows the whole tree
     * found so far.
     */
    private StringBuilder strBld;

    private LinearLayout updateFileControlsLayout;
    private TextView contentText;
    private TextView indicatorText;
    private EditText filenameText;
    private Button fetchButton;

    /**
     * Used by the anonymous listeners below as the Context for their toasts.
     */
    Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TODO: refactor this stuff into useful standard boilerplate-reducing methods
        // create a scrolling landscape for the whole layout. Allows us to have arbitrary amounts of
        // stuff without having to write a real ListView.
        ViewGroup.LayoutParams lpMatchAll = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ScrollView scrollView = new ScrollView(this);
        setContentView(scrollView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // layout everything vertically
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(ll, lpMatchAll);

        ViewGroup.LayoutParams lpWrapAll = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        fetchButton = new Button(this);
        fetchButton.setText("get next folders");
        buttonLayout.addView(fetchButton, lpWrapAll);
        Button toggleFileButton = new Button(this);
        toggleFileButton.setText("Files");
        toggleFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle both. File updating locks out folder interaction and vice versa.
                fetchButton.setEnabled(!fetchButton.isEnabled());
                // Flips the panel between GONE and VISIBLE on each press; it starts GONE.
                updateFileControlsLayout.setVisibility(updateFileControlsLayout.getVisibility()
                        != View.GONE? View.GONE : View.VISIBLE);
            }
        });
        buttonLayout.addView(toggleFileButton, lpWrapAll);
        Button exportDbButton = new Button(this);
        exportDbButton.setText("Export DB");
        exportDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File outFile = DBManager.getDBManager().exportDB();
                if (outFile != null) {
                    Toast.makeText(context, "db exported to " + outFile.getAbsolutePath() + ".", Toast.LENGTH_LONG)
                    .show();
                } else {
                    Toast.makeText(context, "Error exporting to db.", Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });
        buttonLayout.addView(exportDbButton, lpWrapAll);
        ll.addView(buttonLayout, lpWrapAll);

        // an hideable layout that lets you type a filename, and it will update it
        updateFileControlsLayout = new LinearLayout(this);
        updateFileControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        updateFileControlsLayout.setVisibility(View.GONE);
        filenameText = new EditText(this);
        filenameText.setText("large_doc.docx");
        updateFileControlsLayout.addView(filenameText, lpWrapAll);
        Button submitFilenameButton = new Button(this);
        submitFilenameButton.setText("Update");
        submitFilenameButton.setOnClickListener(submitFilenameOnClickListener);
        updateFileControlsLayout.addView(submitFilenameButton, lpWrapAll);
        ll.addView(updateFileControlsLayout, lpWrapAll);

        indicatorText = new TextView(this);
        indicatorText.setText("0 levels retrieved");
        ll.addView(indicatorText, lpWrapAll);
        // add the big printout area that shows every folder/filename
        contentText = new TextView(this);
        ll.addView(contentText, lpWrapAll);

        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking fetchCB takes the same monitor as its synchronized callback methods, so
                // no callback can change pendingOps or the id list until every operation of this
                // level has been started and counted.
                synchronized (fetchCB) {
                    successes = 0;
                    failures = 0;
                    // Starts one operation per unfetched id at the same time. The button stays
                    // disabled until the count of pending operations returns to zero in the callbacks.
                    LinkedList<Long> ids = new LinkedList<Long>(unpopulatedFolderIds);
                    pendingOps += ids.size();
                    // The loop walks a copy because callbacks add and remove ids in
                    // unpopulatedFolderIds while operations are running.
                    for (long folderId : ids) {
                        FolderContentsOperation op = new FolderContentsOperation(folderId, fetchCB);
                        op.start();
                    }
                }
                ((Button)v).setEnabled(false);
            }

        });

        // Fetching begins from folder id 0; once the first press finishes, depthLevel is 1 and the
        // indicator reads "1 levels retrieved."
        unpopulatedFolderIds = new LinkedList<Long>();
        unpopulatedFolderIds.add(0L);
        strBld = new StringBuilder();
    }

    /**
     * Shared callback for every folder fetch; its synchronized methods serialize changes to the
     * counters, the id list and the text buffer across the operation threads.
     */
    private FolderContentsOperation.FetchCB fetchCB = new FolderContentsOperation.FetchCB() {
        @Override
        public synchronized void onSuccess(HTFolder folder) {
            successes++;
            // update the list of things to fetch
            // remove this from unpopulated list
            removeLongFromList(folder.getFolderId());
            // Only child folders are queued and printed; other kinds of children are skipped.
            for (HTItem item : folder.getChildren()) {
                if (item instanceof HTFolder) {
                    unpopulatedFolderIds.add(((HTFolder) item).getFolderId());
                    // The indent is five spaces per level, plus one level: at depthLevel 0 a child
                    // gets 5 spaces, and at depthLevel 2 it gets 15. Names are appended in the
                    // order the fetches complete, not grouped under their parent.
                    for (int i = 0; i < depthLevel + 1; i++) {
                        strBld.append("     ");
                    }
                    strBld.append(item.getName());
                    strBld.append("\n");
                }
            }

            // The buffer is copied to a String while the lock is held, so the UI runnable never
            // reads strBld while another callback appends to it.
            final String text = strBld.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contentText.setText(text);
                }
            });

            finishOp();
        }

        // Called only from the synchronized callbacks, so the decrement and the zero check run
        // under the fetchCB monitor.
        private void finishOp() {
            pendingOps--;
            // The last operation of a level to finish advances depthLevel, updates the level
            // count and re-enables the fetch button.
            if (pendingOps == 0) {
                depthLevel++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indicatorText.setText(String.valueOf(depthLevel) + " levels retrieved.");
                        fetchButton.setEnabled(true);
                        Toast.makeText(context, "Finished. " + successes + " successes, " +
                                failures + " failures.", Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

        // The == test compares values because the long operand forces the Long from get(i) to
        // unbox; only the first match is removed, so a duplicate id keeps one entry.
        private void removeLongFromList(long toRemove) {
            for (int i = 0; i < unpopulatedFolderIds.size(); i++) {
                if (unpopulatedFolderIds.get(i) == toRemove) {
                    unpopulatedFolderIds.remove(i);
                    break;
                }
            }
        }

        @Override
        public synchronized void onFailure(HTServerException ex) {
            failures++;
            finishOp();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Failed.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Looks up the typed name in ht_files and shows the stored record at once. It then starts a
     * FileInfoOperation and shows the record again when that operation reports back, so the
     * display reflects whatever the operation stored.
     */
    View.OnClickListener submitFilenameOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String filename = filenameText.getText().toString();
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cur = db.query("ht_files",
                    new String[] { "fileid" },
                    "name=?", new String[] { filename }, null, null, null);
            // No matching row ends the action here; when several rows match, the first row's
            // fileid is used.
            if (cur.getCount() == 0) {
                indicatorText.setText("file not found in DB");
                Toast.makeText(context, "File not found in DB", Toast.LENGTH_SHORT).show();
                cur.close();
            } else {
                cur.moveToFirst();
                final long fileId = cur.getLong(0);
                cur.close();
                indicatorText.setText("FileID = " + fileId);

                final Runnable showFileQuery = new Runnable() {
                    @Override
                    public void run() {
                        // Reads from the local database rather than from the callback's argument,
                        // so success and failure both show the currently stored state.
                        HTFile retrieved = HTFileDBHelper.getHTFile(fileId);
                        if (retrieved == null) {
                            Toast.makeText(context, "can't find file in DB", Toast.LENGTH_SHORT).show();
                        } else {
                            // updatedOn is multiplied by 1000L to turn seconds into the
                            // milliseconds Date expects; for example, 1,500 becomes 1,500,000 ms,
                            // and the long literal keeps the product in long arithmetic.
                            Log.i(TAG,
                                    "ID:" + retrieved.getFileId() + "\n" +
                                    "name:" + retrieved.getName() + "\n" +
                                    "parentId:" + retrieved.getParentFolderId() + "\n" +
                                    "size:" + retrieved.getSize() + "\n" +
                                    "updatedOn" + new Date(retrieved.getUpdatedOn() * 1000L).toString());
                            contentText.setText(
                                    "ID:" + retrieved.getFileId() + "\n" +
                                    "name:" + retrieved.getName() + "\n" +
                                    "parentId:" + retrieved.getParentFolderId() + "\n" +
                                    "size:" + retrieved.getSize() + "\n" +
                                    "updatedOn" + new Date(retrieved.getUpdatedOn() * 1000L).toString());
                            Toast.makeText(context, "FileUpdated", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // Both outcomes post showFileQuery to the UI thread, because it updates views and
                // shows toasts, and the callbacks may arrive on another thread.
                FileInfoOperation.FileInfoCB cb = new FileInfoOperation.FileInfoCB() {
                    @Override
                    public void onSuccess(HTFile file) {
                        runOnUiThread(showFileQuery);
                    }

                    @Override
                    public void onFailure(HTServerException ex) {
                        runOnUiThread(showFileQuery);
                    }
                };
                // kick off an update and the guy to show the results
                showFileQuery.run();
                FileInfoOperation op = new FileInfoOperation(fileId, true, cb);
                op.start();
            }
        }
    };
}
