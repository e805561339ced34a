/*
 * Previews one file by picking, from the file's extension, an image, media or fallback handler,
 * then either showing a local copy that already exists or starting a download through a
 * retained-data object that outlives activity recreation. Download progress, completion and abort
 * arrive as callbacks, which post to a main-thread Handler to update the loading panel and pass
 * the decoded path to the current handler. Loaders fetch the file record by numeric or string id
 * to refresh the title, the batch id and the menu mask. "Open in" copies the file into a shared
 * temp directory through an async operation whose callback launches an external viewer. The
 * constructor builds the handlers, onCreateView binds views and selects one, and onActivityCreated
 * sets up retained data before posting the first display.
 */
package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.ortiz.touch.TouchImageView;
import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.async.AsyncOperationsManager;
import com.lantanix.android.async.IAsyncOperation;
import com.lantanix.android.async.IAsyncOperationCallback;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.MediaPlayerService;
import com.lantanix.android.ui.BottomActionBar;
import com.lantanix.android.ui.MenuMutator;
import com.lantanix.android.ui.upload.SaveToFolderPickerActivity;
import com.lantanix.android.util.ImageLoader;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows preview of a file
 * Note the local file path should point to a local, decoded, file path if present
 */


public class FilePreviewFragment extends Fragment implements MenuMutator.RequestMask, CallbackManager.ServiceCallback, MobCom.MCFileCompleteCB, FilePreviewRetainedData.IServiceCallbackProvider, FilePreviewRetainedData.IFileCompleteCallbackProvider {
	
	public final static String TAG = FilePreviewFragment.class.getSimpleName();
	
	/**
	 * Bundle keys that onSaveInstanceState writes and restoreInstanceState reads back.
	 */
	public static final String KEY_HTFILE_ID = "ht_fileid";
	public static final String KEY_SRTFILE_ID = "srt_fileid";
    public static final String KEY_PHYSICAL_FILE_ID = "physical_fileid";
	public static final String KEY_LOCAL_FILE_PATH = "local_path";
	public static final String KEY_FILENAME = "name";
    public static final String KEY_OPEN_IN_PENDING = "open_in_pending";
    /**
     * The seek position and playing flag are written only while the media handler is current, and
     * are restored only when both keys are present.
     */
    public static final String KEY_MEDIA_SEEK_POS = "media_seek";
    public static final String KEY_MEDIA_PLAYING_STATE = "media_play_state";

    private static final String COPY_OPERATION_ID = "operation_id";

    /**
     * Request code for the external viewer launch; onActivityResult matches on it to clean up the
     * temp copy and finish.
     */
    public static final int VIEW_FILE_RQ = 0X88;
	
	/**
	 * Loader ids; at most one of the numeric-id and string-id loaders is started, and the parent
	 * loader starts only after the file record arrives.
	 */
	private static final int HTFILE_LOADER_ID = 1;
    private static final int PARENT_LOADER_ID = 2;
	private static final int SRTFILE_LOADER_ID = 0;

    private static final int DELAY_TIME = 300;

    /**
     * Sentinel for "no numeric file id"; the loader, menu and preview checks compare against it.
     */
    private static final int INVALID_FILE_ID = -1;

	/**
	 * Implemented by the host activity, which onAttach casts to this type; showMediaControls
	 * returns the controller layout that callers then bind to a player.
	 */
	public interface ActionHandler {
		public void requestToggleFullscreen();
		public void setCanFullscreen(boolean canFullscreen);
		public void requestCloseFile(FilePreviewFragment requestor);
		public void setTitle(String name);
        public void setFileName(String fileName);
		public void showMetadata(boolean show);
		public MediaControllerLayout showMediaControls(boolean show);
	}

    /**
     * Set by the numeric-id loader; menu actions and requestMask use it once present.
     */
    private HTFile htFile;
    private HTFolder htFolderParent;
	private SRTBatch.File srtFile;
	/**
	 * Taken from the parent batch of the string-id record and sent to the save-to-folder picker.
	 */
	private String batchId;

    private long htFileId = INVALID_FILE_ID;
	private String srtFileId = null;
    private String physicalFileId;

	private String fileName;
	private File localFilePath;

    /**
     * True from an "open in" request until it completes or is dropped; while true, requestMask
     * disables every action.
     */
    private boolean openInPending = false;
	
	private ActionHandler actionHandler;
    /**
     * Stays null unless the activity provides a bottom action bar, in which case menus inflate
     * through it.
     */
    private BottomActionBar.HasBottomActionBar bottomBarHandler;

    private View loadingIndicatorPanel;
    private ProgressBar loadingIndicatorProgress;

    /**
     * Holds download state across recreation; it is assigned in onActivityCreated, so the download
     * checks need that step to have run.
     */
    private FilePreviewRetainedData retainedData;

    /**
     * Ordered; the first handler whose supportsFileType accepts the name is used.
     */
    private FilePreviewHandler[] filePreviewHandlers;
    private FilePreviewHandler currentFilePreviewHandler;

    /**
     * Id of the pending copy operation in AsyncOperationsManager, or -1 when none has been
     * started.
     */
    private int operationId = -1;

    /**
     * Handlers are built here so that they exist before onCreateView binds their views and before
     * saved media state is handed to them.
     */
    public FilePreviewFragment() {
        initializeFilePreviewHandlers();
    }

    /**
     * The fallback goes last because its supportsFileType accepts every name, so a lookup with any
     * name always finds a handler.
     */
    private void initializeFilePreviewHandlers() {
        filePreviewHandlers = new FilePreviewHandler[] {
                new ImageFilePreviewHandler(),
                new MediaFilePreviewHandler(),
                new UnsupportedFilePreviewHandler(),
        };
    }
	
	/**
	 * Restores saved identifiers first, then inflates, lets every handler bind its views, and
	 * selects the current handler from the restored or preset name.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView()");

        // Created on the main thread; the download callbacks post their UI work through it.
        handler = new Handler();
	    // Restoring before selection lets a restored fileName or localFilePath decide which
	    // handler is current.
	    if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
	    View view = inflater.inflate(R.layout.fragment_file_preview, container, false);

        //Loading indicator
        loadingIndicatorPanel = view.findViewById(R.id.loading_indicator_panel);
        loadingIndicatorProgress = (ProgressBar) view.findViewById(R.id.loading_indicator_progress);
        // Stays indeterminate until onProgress first reports a positive total.
        loadingIndicatorProgress.setIndeterminate(true);
        int progressColor = getResources().getColor(R.color.ht_orange);
        loadingIndicatorProgress.getIndeterminateDrawable().setColorFilter(progressColor,
                PorterDuff.Mode.SRC_ATOP);
        // Some themes give no progress drawable, so it is tinted only when present.
        Drawable progressDrawable = loadingIndicatorProgress.getProgressDrawable();
        if (progressDrawable != null) {
            progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Starts with the loading panel hidden; this calls into actionHandler, which onAttach has
        // already set.
        updateViews(false);

        for (FilePreviewHandler handler : filePreviewHandlers) {
            handler.onCreateView(view);
        }

        setHasOptionsMenu(true);

        // If neither a path nor a name is known, no handler is current and hideIrrelevantViews
        // hides all of them.
        selectCurrentFilePreviewHandler();
        hideIrrelevantViews();

		return view;
	}

    /**
     * With an existing local file, shows it directly; otherwise, if any id is known, either shows
     * the loading panel for a download already running (for example after rotation) or lets the
     * handler decide whether to download.
     */
    private void initializeFilePreview() {
        if (localFilePath != null && localFilePath.exists()) {
            currentFilePreviewHandler.displayExistingFile(localFilePath);
        }
        else if (htFileId != INVALID_FILE_ID || srtFileId != null || physicalFileId != null) {
            if (isFileDownloadInProgress()) {
                updateViews(true);
            }
            else {
                currentFilePreviewHandler.onDownloadRequired();
            }
        }
    }

    /**
     * The local file's name takes precedence over fileName when both are set.
     */
    private void selectCurrentFilePreviewHandler() {
        if (localFilePath != null) {
            currentFilePreviewHandler = selectPreviewHandlerForFile(localFilePath.getName());
        } else if (fileName != null) {
            currentFilePreviewHandler = selectPreviewHandlerForFile(fileName);
        }
    }

    /**
     * Returns the first handler that accepts the extension, or null when none does.
     */
    private FilePreviewHandler selectPreviewHandlerForFile(String file) {
        Log.d(TAG, "Selecting file preview handler for file: " + file);
        for (FilePreviewHandler handler : filePreviewHandlers) {
            if (handler.supportsFileType(file)) {
                Log.d(TAG, "Selected file preview handler: " + handler);
                return handler;
            }
        }
        Log.w(TAG, "No file preview handler found for file: " + file);
        return null;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for both request codes.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
        switch (requestCode) {
            case VIEW_FILE_RQ:
                // The temp copy sits under the shared directory with the name fileName, as written
                // by copyFileToExternalTempDirAndOpen.
                Util.deleteExternalTempFile(getActivity(), fileName);
                currentFilePreviewHandler.onDownloadRequired();
                getActivity().finish();
                break;
            // Result of the save-to-folder picker
            case SaveToFolderPickerActivity.REQUEST_SAVE_TO_FOLDER_PICKER:
                ((FileViewActivity)getActivity()).saveToFolder(data);
                break;
        }
	}

    /**
     * Both checks delegate to retainedData, which owns the download state.
     */
    private boolean isFileDownloadInProgress() {
        return retainedData.isDownloadInProgress();
    }

    private boolean isFileDownloadFinishedError() {
        return retainedData.isFileDownloadFinishedError();
    }

    /**
     * Precondition: no download is running, else IllegalStateException. After an earlier failed
     * download it returns silently, so a failure is not retried.
     */
    private void startFileDownload() {
        if (isFileDownloadInProgress()) {
            throw new IllegalStateException("Download already in progress");
        }
        if (isFileDownloadFinishedError()) {
            return;
        }
        updateViews(true);
        retainedData.startDownload();
    }

    /**
     * While loading, fullscreen and metadata are turned off; when loading ends, both come back.
     */
    private void updateViews(boolean downloadInProgress) {
        loadingIndicatorPanel.setVisibility(downloadInProgress ? View.VISIBLE : View.GONE);
        actionHandler.setCanFullscreen(!downloadInProgress);
        actionHandler.showMetadata(!downloadInProgress);
    }

    /**
     * The menu is invalidated only on an actual change, so requestMask recomputes the enabled
     * actions.
     */
    private void setOpenInPending(boolean isPending) {
        boolean oldValue = openInPending;
        openInPending = isPending;
        if (oldValue != openInPending) {
            getFragmentManager().invalidateOptionsMenu();
        }
    }

    private void hideIrrelevantViews() {
        for (FilePreviewHandler handler : filePreviewHandlers) {
            if (handler != currentFilePreviewHandler) {
                handler.onHideView();
            }
        }
    }
    /**
     * Each field is filled only if still unset, so values given through the setters before
     * creation win over saved ones; htFileId below zero means unset.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (localFilePath == null && savedInstanceState.containsKey(KEY_LOCAL_FILE_PATH)) {
            localFilePath = new File(savedInstanceState.getString(KEY_LOCAL_FILE_PATH));
        }
        if (physicalFileId == null && savedInstanceState.containsKey(KEY_PHYSICAL_FILE_ID)) {
            physicalFileId = savedInstanceState.getString(KEY_PHYSICAL_FILE_ID);
        }
		if (htFileId < 0 && savedInstanceState.containsKey(KEY_HTFILE_ID)) {
			htFileId = savedInstanceState.getLong(KEY_HTFILE_ID);
		}
		if (srtFileId == null && savedInstanceState.containsKey(KEY_SRTFILE_ID)) {
			srtFileId = savedInstanceState.getString(KEY_SRTFILE_ID);
		}
        if (fileName == null && savedInstanceState.containsKey(KEY_FILENAME)) {
            fileName = savedInstanceState.getString(KEY_FILENAME);
        }
        if (savedInstanceState.containsKey(KEY_OPEN_IN_PENDING)) {
            // Goes through the setter so that a restored pending state also refreshes the menu.
            setOpenInPending(savedInstanceState.getBoolean(KEY_OPEN_IN_PENDING));
        }
        operationId = savedInstanceState.getInt(COPY_OPERATION_ID);

        // The media state goes to the media handler whether or not it becomes current; the return
        // leaves after the first media handler.
        if (savedInstanceState.containsKey(KEY_MEDIA_SEEK_POS) && savedInstanceState.containsKey(KEY_MEDIA_PLAYING_STATE)) {
            int seekPos = savedInstanceState.getInt(KEY_MEDIA_SEEK_POS);
            boolean state = savedInstanceState.getBoolean(KEY_MEDIA_PLAYING_STATE);

            for (FilePreviewHandler each : filePreviewHandlers) {
                if (each instanceof MediaFilePreviewHandler) {
                    MediaFilePreviewHandler mediaHandler = (MediaFilePreviewHandler) each;
                    mediaHandler.restoreInstanceState(seekPos, state);
                    return;
                }
            }
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (localFilePath != null) {
            outState.putString(KEY_LOCAL_FILE_PATH, localFilePath.getAbsolutePath());
        }
        if (physicalFileId != null) {
            outState.putString(KEY_PHYSICAL_FILE_ID, physicalFileId);
        }
		// Only positive numeric ids are saved, so the sentinel is never written.
		if (htFileId > 0) {
			outState.putLong(KEY_HTFILE_ID, htFileId);
		}
		if (srtFileId != null) {
			outState.putString(KEY_SRTFILE_ID, srtFileId);
		}
        if (fileName != null) {
            outState.putString(KEY_FILENAME, fileName);
        }
        if (operationId >= 0) {
            outState.putInt(COPY_OPERATION_ID, operationId);
        }
        outState.putBoolean(KEY_OPEN_IN_PENDING, openInPending);
        // saveInstanceState on the media handler also unbinds its service connection before
        // returning position and play state.
        if (currentFilePreviewHandler instanceof MediaFilePreviewHandler) {
            Pair<Integer, Boolean> mediaPreviewState = ((MediaFilePreviewHandler)currentFilePreviewHandler).saveInstanceState();
            outState.putInt(KEY_MEDIA_SEEK_POS, mediaPreviewState.first);
            outState.putBoolean(KEY_MEDIA_PLAYING_STATE, mediaPreviewState.second);
        }
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement ActionHandler.
		actionHandler = (ActionHandler) activity;
		if (activity instanceof BottomActionBar.HasBottomActionBar) {
			bottomBarHandler = (BottomActionBar.HasBottomActionBar) activity;
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "OnActivityCreated()");
		// A numeric id takes precedence; the string-id loader starts only when there is no numeric
		// id.
		if (htFileId != INVALID_FILE_ID) {
			getLoaderManager().initLoader(HTFILE_LOADER_ID, null, htFileLoaderCB);
		} else if (srtFileId != null){
			getLoaderManager().initLoader(SRTFILE_LOADER_ID, null, srtFileLoaderCB);
		}

        // Retained data must exist before initializeFilePreview runs, since that checks download
        // state through it.
        setupFilePreviewRetainedData();

        if (currentFilePreviewHandler != null) {
            currentFilePreviewHandler.onActivityCreated();
        }
        // Posted so the first display runs after this lifecycle pass, once layout and the
        // handler's own setup are done.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initializeFilePreview();
            }
        });
    }

    /**
     * Reuses the instance registered under the class name, so a download in flight survives
     * recreation; otherwise creates one for the current ids, targets it at this fragment and
     * registers it.
     */
    private void setupFilePreviewRetainedData() {
        retainedData = (FilePreviewRetainedData) RetainedData.getRetainedData(getActivity(), FilePreviewRetainedData.class.getName());
        Log.d(TAG, "Current retained data: " + retainedData);

        if (retainedData == null) {
            retainedData = FilePreviewRetainedData.create(htFileId, physicalFileId, fileName);
            retainedData.setTargetFragment(this, 0);
            RetainedData.setRetainedData(getActivity(), retainedData, FilePreviewRetainedData.class.getName());
            Log.d(TAG, "Set new retained data: " + retainedData);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "setting up operation callback");
        // Reattaches the copy callback for operationId so a copy that finished while paused is
        // still delivered; onPause detaches it.
        AsyncOperationsManager.getInstance().setCallback(operationId, operationCallback);
    }

    @Override
	public void onPause() {
        AsyncOperationsManager.getInstance().setCallback(operationId, null);
		super.onPause();
		// On a real exit (not a configuration change), drops the retained data, ends playback,
		// cancels any pending open and deletes the decoded file.
		if (getActivity().isFinishing()) {
            Log.d(TAG, "Activity is finishing...");
            if (retainedData != null) {
                RetainedData.removeRetainedData(getActivity(), retainedData);
            }
            if (currentFilePreviewHandler instanceof MediaFilePreviewHandler) {
                ((MediaFilePreviewHandler)currentFilePreviewHandler).closePlayback();
            }

            Log.d(TAG, "Deleting decoded file: " + physicalFileId);
            MobComHolder.getMobComInst().cancelOpenFile(physicalFileId);
            MobComHolder.getMobComInst().deleteViewableFile(physicalFileId);

		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		if (srtFileId != null) {
			
		}
		
		// With a bottom bar, menus inflate through it, and the files/folders entries come back as
		// a submenu from which "move" is removed.
		if (bottomBarHandler != null) {
			if (srtFileId != null) {
				bottomBarHandler.inflateOptionsMenu(menu, R.menu.menu_srt_files);
			}
			if (htFileId != INVALID_FILE_ID) {
				bottomBarHandler.inflateOptionsMenu(menu,R.menu.menu_files);
				Menu subMenu = bottomBarHandler.inflateOptionsMenu(menu,R.menu.menu_files_folders);
				subMenu.removeItem(R.id.move);
			}
		} else {
			if (srtFileId != null) {
				inflater.inflate(R.menu.menu_srt_files, menu);
			}
			if (htFileId != INVALID_FILE_ID) {
				inflater.inflate(R.menu.menu_files, menu);
				inflater.inflate(R.menu.menu_files_folders, menu);
				menu.removeItem(R.id.move);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Open-in and save-to-folder are handled here entirely; send, copy link, rename and delete
        // are only tracked, then fall through to ContextActions.
        switch (item.getItemId()) {
            case R.id.open_in:
                AnalyticsManager.getInstance().trackEvent("file/viewaction/openin");
                // Marked pending first; if a download is still running, the flag stays set and
                // onMCFileComplete finishes the request.
                setOpenInPending(true);
                if (currentFilePreviewHandler instanceof UnsupportedFilePreviewHandler) {
                    UnsupportedFilePreviewHandler ufh = (UnsupportedFilePreviewHandler) currentFilePreviewHandler;
                    ufh.handleOpenInClicked();
                }
                else {
                    // With the file already local, the fallback handler copies and launches it,
                    // its text is hidden, and any media is paused.
                    if (!isFileDownloadInProgress()) {
                        for (FilePreviewHandler each : filePreviewHandlers) {
                            if (each instanceof UnsupportedFilePreviewHandler) {
                                each.displayFile(localFilePath);
                                each.onHideView();
                            }
                            else if (each instanceof MediaFilePreviewHandler) {
                                ((MediaFilePreviewHandler)each).pausePlayback();
                            }
                        }
                    }
                }
                return true;
            case R.id.send:
                AnalyticsManager.getInstance().trackEvent("send/filepreview");
                break;
            case R.id.copy_link:
                AnalyticsManager.getInstance().trackEvent("file/viewaction/copylink");
                break;
            case R.id.rename:
                AnalyticsManager.getInstance().trackEvent("file/viewaction/rename");
                break;
            case R.id.delete:
                AnalyticsManager.getInstance().trackEvent("file/viewaction/delete");
                break;
            case R.id.save_to_folder:
                // Sends the batch id from the string-id loader and the single physical file id;
                // the result returns through onActivityResult.
                Intent saveToFolderPickerIntent = new Intent(getActivity(), SaveToFolderPickerActivity.class);
                saveToFolderPickerIntent.putExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_ID", batchId);
                saveToFolderPickerIntent.putExtra("FILES_IN_BATCH_NUMBER", 1);
                ArrayList<String> physicalFileIds = new ArrayList<String>(1);
                physicalFileIds.add(physicalFileId);
                saveToFolderPickerIntent.putStringArrayListExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_FILE_PHYSICAL_FILE_IDS",
                        physicalFileIds);
                startActivityForResult(saveToFolderPickerIntent, SaveToFolderPickerActivity.REQUEST_SAVE_TO_FOLDER_PICKER);
                return true;
            default:
                break;
        }

		// Without a loaded record, the item's title is only shown as a toast.
		if (htFile != null) {
			return ContextActions.handleActionItemClick(getActivity(), item, htFile);
		}
		else {
			Toast.makeText(getActivity(), item.getTitle(), Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	/**
	 * Setters are meant to be called before creation; restoreInstanceState will not overwrite
	 * values set this way.
	 */
	public String getSRTFileId() {
		return srtFileId;
	}

	public void setSRTFileId(String srtFileId) {
		this.srtFileId = srtFileId;
	}
	
	public long getHTFileId() {
		return htFileId;
	}

	public void setHTFileId(long htFileId) {
		this.htFileId = htFileId;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    public String getPhysicalFileId() {
        return physicalFileId;
    }

    public void setPhysicalFileId(String physicalFileId) {
        this.physicalFileId = physicalFileId;
    }

	public File getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(File localFilePath) {
		this.localFilePath = localFilePath;
	}
	
	/**
	 * Started only after htFile is loaded, since onCreateLoader reads the parent id from it; a
	 * non-null parent lets requestMask apply single-file options.
	 */
	private LoaderManager.LoaderCallbacks<HTFolder> parentFolderLoaderCB = new LoaderManager.LoaderCallbacks<HTFolder>() {

		@Override
		public Loader<HTFolder> onCreateLoader(int id, Bundle bundle) {
			return new HTFolderDBLoader(getActivity(), htFile.getParentFolderId());
		}

		@Override
		public void onLoadFinished(Loader<HTFolder> htFolderLoader, HTFolder updatedParent) {
			htFolderParent = updatedParent;
			if(htFolderParent != null) {
				getFragmentManager().invalidateOptionsMenu();
			}
		}

		@Override
		public void onLoaderReset(Loader<HTFolder> htFolderLoader) {

		}
	};
	
	/**
	 * A null record means the file is gone, and the close request is posted rather than run inside
	 * the loader callback; otherwise the record's name replaces fileName and the parent loader
	 * starts.
	 */
	private LoaderManager.LoaderCallbacks<HTFile> htFileLoaderCB = new LoaderManager.LoaderCallbacks<HTFile>() {

		@Override
		public Loader<HTFile> onCreateLoader(int id, Bundle bundle) {
			return new HTFileLoader(getActivity(), htFileId);
		}

		@Override
		public void onLoadFinished(Loader<HTFile> htFileLoader, HTFile updatedFile) {
			if (updatedFile == null) {
				Log.i(TAG, "updatedFile:" + updatedFile);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        actionHandler.requestCloseFile(FilePreviewFragment.this);
                    }
                });
			} else {
				htFile = updatedFile;
                if (htFile.getName() != fileName) {
                    fileName = htFile.getName();
                    Handler handler = new Handler();
                    // The title update is posted to run after the loader callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            actionHandler.setTitle(fileName);
                            actionHandler.setFileName(fileName);
                        }
                    });

                }
                // initLoader reuses an existing loader with this id, so repeated deliveries do not
                // start a second parent query.
                getLoaderManager().initLoader(PARENT_LOADER_ID, null, parentFolderLoaderCB);
 			}
		}

		@Override
		public void onLoaderReset(Loader<HTFile> htFileLoader) {

		}
	};
	
	/**
	 * Same pattern as the numeric-id loader; it also records the parent batch id for
	 * save-to-folder and refreshes the menu.
	 */
	private LoaderManager.LoaderCallbacks<SRTBatch.File> srtFileLoaderCB = new LoaderManager.LoaderCallbacks<SRTBatch.File>() {

		@Override
		public Loader<SRTBatch.File> onCreateLoader(int id, Bundle bundle) {
			return new SRTBatchFileLoader(getActivity(), srtFileId);
		}

		@Override
		public void onLoadFinished(Loader<SRTBatch.File> srtFileLoader, SRTBatch.File updatedFile) {
			if (updatedFile == null) {
				Log.i(TAG, "updatedFile:" + updatedFile);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        actionHandler.requestCloseFile(FilePreviewFragment.this);
                    }
                });
			} else {
				srtFile = updatedFile;
                if (srtFile.getName() != fileName) {
                    fileName = srtFile.getName();
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            actionHandler.setTitle(fileName);
                            actionHandler.setFileName(fileName);
                        }
                    });
                }
                // The cast holds because onCreateLoader above always returns an
                // SRTBatchFileLoader.
                SRTBatch parent = ((SRTBatchFileLoader) srtFileLoader).getParentBatch();
                if (parent != null) batchId = parent.getId();
                getFragmentManager().invalidateOptionsMenu();
            }
		}

		@Override
		public void onLoaderReset(Loader<SRTBatch.File> srtFileLoader) {
			
		}
	};

    /**
     * Runs when the copy started by startCopy finishes: it clears the pending flag and loading
     * panel, then launches a viewer on the copy if it exists, or shows an error dialog.
     */
    private IAsyncOperationCallback operationCallback = new IAsyncOperationCallback() {
        @Override
        public void onOperationFinish(IAsyncOperation operation) {
            // Only startCopy registers this callback, and it does so for CopyFileTask operations.
            CopyFileTask task = (CopyFileTask) operation;
            File file = task.getFile();
            Log.d(TAG, "opening file: " + file);

            setOpenInPending(false);

            loadingIndicatorPanel.setVisibility(View.GONE);

            if (file != null && file.exists()) {
                // The finished operation is removed from the manager once its copy is handed to
                // the viewer.
                AsyncOperationsManager.getInstance().removeOperation(operationId);
                Intent viewIntent = getActionViewIntent(file);
                getActivity().startActivityForResult(viewIntent, VIEW_FILE_RQ);
            }
            else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error_default_title)
                        .setMessage(R.string.preview_error_copying_file)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Contract for one preview type. By default an existing file is shown like a downloaded one,
     * and a missing file starts the fragment's download.
     */
    private abstract class FilePreviewHandler {
        public abstract void onCreateView(View view);
        public abstract void displayFile(File file);
        public void displayExistingFile(File file) {
            displayFile(file);
        }
        public abstract boolean supportsFileType(String fileName);
        public abstract void onHideView();
        public void onActivityCreated() {};

        public void onDownloadRequired() {
            startFileDownload();
        }

        protected void startFileDownload() {
            FilePreviewFragment.this.startFileDownload();
        }

        protected boolean isDownloadInProgress() {
            return isFileDownloadInProgress();
        }
    }

    private class ImageFilePreviewHandler extends FilePreviewHandler {

        /**
         * Mode string for openAssetFileDescriptor.
         */
        private static final String READ_ONLY_MODE = "r";

        private TouchImageView mImage;
        private ImageLoader mImageLoader;

        @Override
        public void onCreateView(View view) {
            mImage = (TouchImageView) view.findViewById(R.id.image_preview);
            // Waits for the first layout so the view has a real width and height to size the
            // decoded bitmap, then removes itself so this runs once.
            ViewTreeObserver orientationObserver = mImage.getViewTreeObserver();
            if (orientationObserver != null) {
                orientationObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (localFilePath != null) {
                            displayFile(localFilePath);
                        }
                        Util.removeGlobalLayoutListener(mImage, this);
                    }
                });
            }
            // Decodes a bitmap sampled to the view's size in RGB_565, 2 bytes per pixel: a
            // 1000x1000 result takes 2,000,000 bytes instead of the 4,000,000 bytes ARGB_8888
            // needs.
            mImageLoader = new ImageLoader(getActivity()) {

                @Override
                public Bitmap loadSampledImage(Object what) {
                    AssetFileDescriptor cur = null;
                    Log.d(TAG, "Loading image from: " + what);
                    try {
                        // The object to load is a File, as passed by loadImage.
                        Uri uri = Uri.fromFile((File) what);

                        cur = HTApplication.getAppContext().getContentResolver()
                                .openAssetFileDescriptor(uri, READ_ONLY_MODE);
                        FileDescriptor descriptor = cur.getFileDescriptor();
                        return descriptor != null ? ImageLoader.decodeSampledBitmapFromFileDescriptor(
                                descriptor, mImage.getWidth(), mImage.getHeight(), Bitmap.Config.RGB_565) : null;
                    } catch (final FileNotFoundException e) {
                        Log.e(TAG, "Cannot open photo: " + what + ", with error: " + e.getMessage());
                        return null;
                    } finally {
                        // The descriptor is closed on every path; a failure while closing is
                        // ignored.
                        if (cur != null) {
                            try {
                                cur.close();
                            } catch (final IOException e) {
                            }
                        }
                    }
                }
            };
        }

        @Override
        public void displayFile(File file) {
            actionHandler.setCanFullscreen(true);

            mImage.setVisibility(View.VISIBLE);
            // A tap toggles fullscreen; max zoom is 20x.
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionHandler.requestToggleFullscreen();
                }
            });

            Resources resources = HTApplication.getAppContext().getResources();
            mImage.setBackgroundColor(resources.getColor(R.color.file_preview_background));
            mImage.setMaxZoom(20f);

            loadImage(file);
        }

        private void loadImage(File file) {
            Log.d(TAG, "Loading image async");
            mImageLoader.loadImageAsync(file, mImage);
        }

        @Override
        public boolean supportsFileType(String fileName) {
            String extension = Util.getExtension(fileName);
            return Util.isImage(extension);
        }

        @Override
        public void onHideView() {
            mImage.setVisibility(View.GONE);
        }
    }

    /**
     * Plays video in the embedded VideoView and passes other media to MediaPlayerService, which is
     * bound through MediaServiceConnection; saved seek and play state are applied when a video
     * starts.
     */
    private class MediaFilePreviewHandler extends FilePreviewHandler{

        private MediaPlayerService.MediaBinder mediaBinder;

        private VideoView mVideo;
        private LinearLayout mContainer;
        /**
         * Null until restoreInstanceState; a null playing flag means start playing.
         */
        private Integer mSeek;
        private Boolean mPlaying;
        private MediaServiceConnection mServiceConnection;
        private ImageView musicTypeIcon;
        private boolean isFullscreen = false;

        @Override
        public void onCreateView(View view) {
            mVideo = (VideoView) view.findViewById(R.id.video_preview);
            mContainer = (LinearLayout)view.findViewById(R.id.video_preview_container);
            musicTypeIcon = (ImageView) view.findViewById(R.id.music_format_icon);
        }

        @Override
        public void displayFile(File file) {
            actionHandler.setCanFullscreen(true);
            mContainer.setVisibility(View.VISIBLE);
            String ext = Util.getExtension(file.getPath());
            // Non-video media gets a plain background and the music icon instead of a picture.
            if (!Util.isVideo(ext)) {
                Resources resources = HTApplication.getAppContext().getResources();
                mVideo.setBackgroundColor(resources.getColor(R.color.file_preview_background));
                musicTypeIcon.setVisibility(View.VISIBLE);
            }
            if (Util.isVideo(file)) {
                displayVideoFile(file);
            }
            else {
                MediaPlayerService.startMediaPlayer(getActivity(), file.getAbsolutePath(), new MediaServiceConnection());
            }
        }

        public void displayVideoFile(File file) {
            Uri vidUri = Uri.fromFile(file);
            final String extension = Util.getExtension(file.getPath());
            if (!Util.isVideo(extension)) {
                mVideo.setBackgroundColor(getResources().getColor(R.color.file_preview_background));
                musicTypeIcon.setVisibility(View.VISIBLE);
            }
            // On playback failure, hides this view and the controls, makes the fallback handler
            // current and shows its "unsupported" text; returning true keeps the VideoView from
            // showing its own error handling.
            mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Fall back to the unsupported file view when playback fails
                    onHideView();
                    actionHandler.showMediaControls(false);
                    for (FilePreviewHandler handler : filePreviewHandlers) {
                        if (handler instanceof UnsupportedFilePreviewHandler) {
                            currentFilePreviewHandler = handler;
                            currentFilePreviewHandler.onDownloadRequired();
                        }
                    }
                    return true;
                }

            });

            // Plays through a content URI built from VideoProvider's base plus the encoded path,
            // not a file URI.
            mVideo.setVideoURI(Uri.parse(VideoProvider.getContentUriBase() + Uri.encode(file.getPath())));

            // Seeks before starting so a restored position takes effect.
            if (mSeek != null) {
                mVideo.seekTo(mSeek);
            }
            if (mPlaying == null) {
                mPlaying = true;
            }
            // Either way, the controls are bound only when this handler is current, so that a
            // background instance does not claim them.
            if (!mPlaying) {
                mVideo.pause();
                if (this == currentFilePreviewHandler) {
                    MediaControllerLayout controller = actionHandler.showMediaControls(true);
                    controller.setMediaPlayer(mVideo, mPlaying);
                }
            }
            else {
                mVideo.start();
                if (this == currentFilePreviewHandler) {
                    MediaControllerLayout controller = actionHandler.showMediaControls(true);
                    controller.setMediaPlayer(mVideo, mPlaying);
                }
            }
        }

        @Override
        public boolean supportsFileType(String fileName) {
            return Util.isMedia(Util.getExtension(fileName));
        }

        @Override
        public void onHideView() {
            mContainer.setVisibility(View.GONE);
        }

        /**
         * Pauses the VideoView and, once the service is bound, its player too.
         */
        public void pausePlayback() {
            mVideo.pause();
            if (mediaBinder != null) {
                mediaBinder.getMediaPlayerControl(getActivity(), mServiceConnection).pause();
            }
        }

        public void toggleFullscreen() {
            isFullscreen = !isFullscreen;
        }

        /**
         * Unbinds the audio service and reports the VideoView's position and playing state for
         * saving.
         */
        public Pair<Integer, Boolean> saveInstanceState() {
            if (mServiceConnection != null) {
                getActivity().unbindService(mServiceConnection);
            }
            mServiceConnection = null;
            return new Pair<Integer, Boolean>(mVideo.getCurrentPosition(), mVideo.isPlaying());
        }

        public void restoreInstanceState(int seek, boolean playing) {
            mSeek = seek;
            mPlaying = playing;
        }

        /**
         * Ends the service's player, then unbinds; the connection is cleared so a second call does
         * nothing.
         */
        public void closePlayback() {
            if(mediaBinder != null) {
                mediaBinder.forceEndPlayer();
            }
            if (mServiceConnection != null) {
                getActivity().unbindService(mServiceConnection);
                mServiceConnection = null;
            }
        }

        /**
         * Once bound, records itself and the binder, installs the same fallback-on-error logic,
         * binds the controls to the service's player, and shows the controls again on each
         * play-state change.
         */
        private class MediaServiceConnection implements ServiceConnection {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mServiceConnection = this;
                mediaBinder = (MediaPlayerService.MediaBinder) service;
                mediaBinder.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Fall back to the unsupported file view when playback fails
                        onHideView();
                        actionHandler.showMediaControls(false);
                        for (FilePreviewHandler handler : filePreviewHandlers) {
                            if (handler instanceof UnsupportedFilePreviewHandler) {
                                currentFilePreviewHandler = handler;
                                currentFilePreviewHandler.onDownloadRequired();
                            }
                        }
                        return true;
                    }
                });
                // The player control is requested with a fresh connection instance rather than
                // this one.
                MediaController.MediaPlayerControl playerControl = mediaBinder.getMediaPlayerControl(getActivity(), new MediaServiceConnection());
                mediaBinder.setPlayStateListener(new MediaPlayerService.OnPlayStateChangedListener() {
                    @Override
                    public void onPlayStateChanged(boolean isPlaying) {
                        actionHandler.showMediaControls(true).show();
                    }
                });
                MediaControllerLayout controller = actionHandler.showMediaControls(true);
                controller.setMediaPlayer(playerControl, playerControl.isPlaying());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "MediaFilePreview.onServiceDisonnected!");
                // Clearing the connection keeps later unbind calls from using a dead connection.
                mServiceConnection = null;
            }
        }
    }

    /**
     * Fallback for any type: shows an "unsupported" notice and an open-in button. Open-in
     * downloads the file, copies it to a shared temp directory and launches a viewer.
     */
    private class UnsupportedFilePreviewHandler extends FilePreviewHandler implements View.OnClickListener {

        private View contentUnsupportedText;

        @Override
        public void onCreateView(View view) {
            contentUnsupportedText = view.findViewById(R.id.content_unsupported);

            View root = view.findViewById(R.id.open_in);
            root.setOnClickListener(this);
        }

        /**
         * Does nothing, so an already-local file is not copied or opened on entry; that happens
         * only through displayFile.
         */
        @Override
        public void displayExistingFile(File file) {
        }

        @Override
        public boolean supportsFileType(String fileName) {
            //TODO: Probably not necessary to check this, since it's the fallback
            return true;
        }


        /**
         * Shows the notice instead of downloading; the download waits until open-in is chosen.
         */
        @Override
        public void onDownloadRequired() {
            contentUnsupportedText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideView() {
            contentUnsupportedText.setVisibility(View.GONE);
        }

        /**
         * The notice appears only when this handler is current. Viewer support is checked against
         * fileName, and without a viewer the request is dropped.
         */
        @Override
        public void displayFile(File file) {
            if (currentFilePreviewHandler == this) {
                contentUnsupportedText.setVisibility(View.VISIBLE);
            }
            boolean canAppsOpen = checkExternalApplicationsCanSupport(new File(fileName));
            if (canAppsOpen) {
                copyFileToExternalTempDirAndOpen(file);
            }
            else {
                openInPending = false;
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.open_in:
                    handleOpenInClicked();
                    break;
                default:
                    break;
            }
        }

        /**
         * Downloads only when some app can view the type; completion reaches onMCFileComplete,
         * which calls displayFile to copy and launch.
         */
        private void handleOpenInClicked() {
            boolean canAppsOpen = checkExternalApplicationsCanSupport(new File(fileName));
            if (canAppsOpen) {
                if (!isDownloadInProgress()) {
                    startFileDownload();
                }
            }
            else {
                openInPending = false;
            }
        }

        private void copyFileToExternalTempDirAndOpen(File fromFile) {
            String memCardRoot = Common.getExternalTempSharedDirectory(getActivity());
            // With no shared temp directory, the loading panel is hidden and an error dialog
            // replaces the copy.
            if (memCardRoot == null) {
                loadingIndicatorPanel.setVisibility(View.GONE);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error_default_title)
                        .setMessage(R.string.preview_error_memory_card_not_found)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else {
                File toFile = new File(memCardRoot, fileName);
                startCopy(fromFile, toFile);
            }
        }

        /**
         * The callback is set before start, and the id is kept so that onResume and onPause can
         * reattach it across recreation.
         */
        private void startCopy(File fromFile, File toFile) {
            CopyFileTask operation = new CopyFileTask(fromFile, toFile);
            operation.setCallback(operationCallback);
            operationId = AsyncOperationsManager.getInstance().addOperation(operation);
            operation.start();
        }

        /**
         * Queries for activities that handle ACTION_VIEW on this type; when there are none, shows
         * a dialog and returns false.
         */
        private boolean checkExternalApplicationsCanSupport(File file) {
            boolean result = false;
            Intent viewIntent = getActionViewIntent(file);
            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> results = packageManager.queryIntentActivities(viewIntent, 0);
            if (results.size() > 0) {
                result = true;
            }
            else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.no_app_to_view_filetype_title)
                        .setMessage(R.string.no_app_to_view_filetype)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            return result;
        }
    }


    @Override
	public void onProgress(final long current, final long total) {
        // A total of zero or below is ignored, which avoids dividing by zero.
        if (total > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingIndicatorProgress.isIndeterminate()) {
                        loadingIndicatorProgress.setIndeterminate(false);
                    }
                    // Multiplies before dividing in long arithmetic: 512 of 2048 bytes gives 51200
                    // / 2048 = 25 percent.
                    int progress = (int) ((100 * current) / total);
                    loadingIndicatorProgress.setProgress(progress);
                }
            });
        }
	}

	@Override
	public void onComplete(int errorCode, String data) {
		
	}

    /**
     * Set in onCreateView; every download callback posts its UI work through it.
     */
    private Handler handler;

    /**
     * An errorCode of 0 means success: on the main thread, hides loading, records the decoded path
     * and displays it, and a pending open-in is finished by the fallback handler while media is
     * paused. Any other code shows a dialog that closes the activity.
     */
    @Override
    public boolean onMCFileComplete(String FileID, final String filePath, final int errorCode, final String errorData) {
        Log.i(TAG, "onMCFileComplete");
        if (errorCode == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateViews(false);
                    localFilePath = new File(filePath);
                    currentFilePreviewHandler.displayFile(localFilePath);
                    if (openInPending) {
                        setOpenInPending(false);
                        if (!(currentFilePreviewHandler instanceof UnsupportedFilePreviewHandler)) {
                            for (FilePreviewHandler each : filePreviewHandlers) {
                                if (each instanceof UnsupportedFilePreviewHandler) {
                                    each.displayFile(localFilePath);
                                    each.onHideView();
                                } else if (each instanceof MediaFilePreviewHandler) {
                                    ((MediaFilePreviewHandler) each).pausePlayback();
                                }
                            }
                        }
                    }
                }
            });
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.download_error)
                            .setMessage(R.string.error_decoding_file)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
            });
        }
        return false;
    }

    @Override
	public void onAborted(int errorCode, String data) {
        // Shows the download error on the main thread; dismissing it finishes the activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.download_error)
                        .setMessage(R.string.error_downloading_file)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        });
	}

	@Override
	public void onStateChanged(String FileID, CallbackManager.ServiceState state) {
		
	}
	@Override
	public void requestMask(MenuMutator mutator) {
		// Masks by what is loaded: a file record with its parent gets per-file options, a batch
		// file enables everything, and otherwise all actions are off. A pending open-in overrides
		// all of these.
		if (htFile != null && htFolderParent != null) {
			ContextActions.mutateForSingleFileOptions(mutator, htFile, htFolderParent);
		} else if (srtFile != null) {
			ContextActions.enableAllActions(mutator);
		} else {
			ContextActions.disableAllActions(mutator);
		}
        if (openInPending) {
            ContextActions.disableAllActions(mutator);
        }
	}

    /**
     * Both providers return this fragment, so retained data delivers download callbacks to
     * whichever instance is current.
     */
    @Override
    public CallbackManager.ServiceCallback getServiceCallback() {
        return this;
    }

    @Override
    public MobCom.MCFileCompleteCB getFileCompleteCallback() {
        return this;
    }

    private Intent getActionViewIntent(File file) {
        Uri uri = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        extension = extension.toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        viewIntent.setDataAndType(uri, mimeType);
        return viewIntent;
    }

}
