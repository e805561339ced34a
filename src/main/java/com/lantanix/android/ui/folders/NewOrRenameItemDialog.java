/*
 * Shows one dialog for creating a folder or renaming a folder or file. The dialog is configured
 * from a Bundle that one of the static factories builds and that onSetupDialog reads back. The
 * positive button stays enabled only while the typed name passes isNameValid. Pressing it builds a
 * CreateFolderOperation or RenameOperation, registers it with AsyncOperationsManager, starts it
 * and locks the views through updateViews. The operation id is the shared state: it is saved
 * across recreation so a rebuilt dialog can find the operation. onResume and onPause attach and
 * detach operationCallback, which dismisses the dialog and then either navigates or shows the
 * server error.
 */
package com.lantanix.android.ui.folders;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lantanix.android.R;
import com.lantanix.android.async.AsyncOperationsManager;
import com.lantanix.android.async.IAsyncOperation;
import com.lantanix.android.async.IAsyncOperationCallback;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.operation.CreateFolderOperation;
import com.lantanix.android.operation.RenameOperation;
import com.lantanix.android.ui.HTDialogFragment;
import com.lantanix.android.ui.PickerActionHandler;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Util;

import org.jetbrains.annotations.NotNull;

public class NewOrRenameItemDialog extends HTDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Bundle keys read back in onSetupDialog; each factory sets only the keys its dialog type
	 * needs, so the keys it leaves out read as 0, null or false.
	 */
	private static final String ARG_DIALOGTYPE = "dialogtype";
	private static final String ARG_AS_PARENT = "asparent";
	private static final String ARG_ITEMID = "itemid";
	private static final String ARG_ITEMTYPE = "itemtype";
	private static final String ARG_NAME = "itemname";
	private static final String ARG_ICON = "icon";
	private static final String ARG_EXTENSION = "extension";
	private static final String ARG_FROM_PICKER = "frompicker";

	/**
	 * Key under which operationId is kept in the saved instance state.
	 */
	private static final String OPEARATION_ID = "operation_id";

	private static final int DIALOG_TYPE_NEW = 1;
	private static final int DIALOG_TYPE_RENAME = 2;

	private static final int ITEM_TYPE_FILE = 1;
	private static final int ITEM_TYPE_FOLDER = 2;

	private long itemID;
	private String name;
	private int iconRes;
	private String extension;
	private int itemType;
	private int dialogType;
	private boolean asParent;
	private boolean isStartedFromPicker;

	private EditText editView;
	/**
	 * Id returned by AsyncOperationsManager.addOperation for the last started operation; it stays
	 * 0 until a button press or a restored state sets it.
	 */
	private int operationId;

	/**
	 * Returns an instance of the dialog
	 *
	 * @param folderID ID of the parent folder
	 */
	public static NewOrRenameItemDialog createNewFolderDialog(long folderID) {
		return createNewFolderDialog(folderID, false);
	}

	/**
	 * Returns an instance of the dialog
	 *
	 * @param folderID         ID of the parent folder
	 * @param startedFromPicker true if dialog was started from file picker.
	 */
	public static NewOrRenameItemDialog createNewFolderDialog(long folderID, boolean startedFromPicker) {
		NewOrRenameItemDialog newFolderDialog = new NewOrRenameItemDialog();

		// Only the parent id, dialog type and picker flag are stored, so item type, name and icon
		// read as defaults later and no icon or preselection is applied.
		Bundle bundle = new Bundle(3);
		bundle.putLong(ARG_ITEMID, folderID);
		bundle.putInt(ARG_DIALOGTYPE, DIALOG_TYPE_NEW);
		bundle.putBoolean(ARG_FROM_PICKER, startedFromPicker);

		newFolderDialog.setArguments(bundle);

		return newFolderDialog;
	}

	/**
	 * Returns an instance of the dialog
	 *
	 * @param folderID  ID of the folder
	 * @param name      The current name of the folder
	 * @param asParent  true to open the renamed folder after a successful rename.
	 */
	public static NewOrRenameItemDialog createRenameFolderDialog(long folderID, String name, boolean asParent) {
		NewOrRenameItemDialog renameFolderDialog = new NewOrRenameItemDialog();

		Bundle bundle = new Bundle(4);
		bundle.putLong(ARG_ITEMID, folderID);
		bundle.putInt(ARG_ITEMTYPE, ITEM_TYPE_FOLDER);
		bundle.putString(ARG_NAME, name);
		bundle.putInt(ARG_DIALOGTYPE, DIALOG_TYPE_RENAME);
		bundle.putBoolean(ARG_AS_PARENT, asParent);

		renameFolderDialog.setArguments(bundle);

		return renameFolderDialog;
	}

	/**
	 * Returns an instance of the dialog
	 *
	 * @param fileId    ID of the file
	 * @param name      The current name of the file
	 * @param extension File extension
	 * @param iconRes   Resource id of file (mime type) icon.
	 */
	public static NewOrRenameItemDialog createRenameFileDialog(long fileId, String name, String extension, int iconRes) {
		NewOrRenameItemDialog renameFileDialog = new NewOrRenameItemDialog();

		// The extension is stored apart from the name so onClick can append it again if the user
		// removes it while editing.
		Bundle bundle = new Bundle(6);
		bundle.putLong(ARG_ITEMID, fileId);
		bundle.putInt(ARG_ITEMTYPE, ITEM_TYPE_FILE);
		bundle.putString(ARG_NAME, name);
		bundle.putInt(ARG_DIALOGTYPE, DIALOG_TYPE_RENAME);
		bundle.putString(ARG_EXTENSION, extension);
		bundle.putInt(ARG_ICON, iconRes);

		renameFileDialog.setArguments(bundle);

		return renameFileDialog;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
	}

	@SuppressLint("NewApi")
    @Override
	public void onSetupDialog(Dialog dialog, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Every key is read regardless of dialog type; absent keys yield defaults, e.g. iconRes is
		// 0 for folder dialogs, so the icon step below is skipped.
		itemID = args.getLong(ARG_ITEMID);
		name = args.getString(ARG_NAME);
		dialogType = args.getInt(ARG_DIALOGTYPE);
		itemType = args.getInt(ARG_ITEMTYPE);
		iconRes = args.getInt(ARG_ICON);
		extension = args.getString(ARG_EXTENSION);
		asParent = args.getBoolean(ARG_AS_PARENT);
		isStartedFromPicker = args.getBoolean(ARG_FROM_PICKER);

		// Prepare the dialog
		switch (dialogType) {
			case DIALOG_TYPE_NEW:
				setTitle(R.string.action_new_folder);
				setButton(DialogInterface.BUTTON_POSITIVE, R.string.create, this);
				break;
			case DIALOG_TYPE_RENAME:
				setTitle((itemType == ITEM_TYPE_FOLDER) ? R.string.rename_this_folder : R.string.rename_this_file);
				setButton(DialogInterface.BUTTON_POSITIVE, R.string.change, this);
				break;
		}

		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, this);
		disableButtonWhenOffline(DialogInterface.BUTTON_POSITIVE);

		// Prepare the view and load old name to the edit box
		View view = dialog.getLayoutInflater().inflate(R.layout.dialog_new_rename_folder, null);
		editView = (EditText) view.findViewById(R.id.editText);

		if (dialogType == DIALOG_TYPE_RENAME) {

			editView.setText(name);

			if (itemType == ITEM_TYPE_FILE) {
				// Only the base name is preselected for files: for "report.pdf" lastIndexOf('.')
				// is 6, so "report" (0..5) is selected and typing keeps ".pdf"; a name with no dot
				// is fully selected.
				int lastIndexOfDot = name.lastIndexOf('.');
				if (lastIndexOfDot >= 0) {
					editView.setSelection(0, lastIndexOfDot);
				} else {
					editView.selectAll();
				}
			} else {
				editView.selectAll();
			}
		}

		if (iconRes != 0) {
			Util.setCompoundDrawablesOnTextView(editView, iconRes, 0, 0, 0);
		}

		setView(view);
		
		if(savedInstanceState != null) {
			// Restores the id of an operation started before recreation so its running state can
			// be reapplied below.
			operationId = savedInstanceState.getInt(OPEARATION_ID);
		}
		
		// Evaluated once during setup; the text watcher below captures this value rather than
		// re-querying the manager.
		final boolean isOperationInProgress = AsyncOperationsManager.getInstance().isOperationInProgress(
				operationId);

		if (!isOperationInProgress) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		// enable/disable based on whether the current name is valid
		if(!isOperationInProgress) {
			// Applies the same validity check to the prefilled text, so a new-folder dialog starts
			// with its positive button disabled on an empty box.
			enableButton(DialogInterface.BUTTON_POSITIVE, isNameValid(editView.getText().toString()));
		} else {
			// Locks buttons, edit box and cancelability again for the restored operation.
			updateViews(AsyncOperationsManager.getInstance().getOperation(operationId));
		}

		editView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!isOperationInProgress) {
					enableButton(DialogInterface.BUTTON_POSITIVE, isNameValid(s.toString()));
				}
			}
		});
	}

	private boolean isNameValid(String name) {
		// Rejects null or blank-after-trim names and names with characters from / ? < > \ : * | "
		// ^ or line breaks; e.g. "a:b" and "x/y" fail, "   " fails, "notes 1" passes.
		return name != null && !name.trim().isEmpty() && !name.matches(".*[/?<>\\\\:*|\"^\\n\\r]+.*");
	}
	
	@Override
	public void onPause() {
		// Detaches operationCallback while paused; onResume attaches it again under the same
		// operationId.
		AsyncOperationsManager.getInstance().setCallback(operationId, null);
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(@NotNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(OPEARATION_ID, operationId);
	}

	private void updateViews(IAsyncOperation operation) {
		// A null operation counts as not running, which re-enables the buttons and edit box and
		// hides the progress.
		boolean operationInProgress = operation != null && !operation.isFinished();
		enableButton(DialogInterface.BUTTON_POSITIVE, !operationInProgress);
		enableButton(DialogInterface.BUTTON_NEGATIVE, !operationInProgress);
		enableProgress(operationInProgress);
		editView.setEnabled(!operationInProgress);

		// Back-press and outside-touch dismissal are blocked for as long as the operation runs.
		setCancelable(!operationInProgress);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:

				// get new name
				String newName = editView.getText().toString();

				// Perform requested operation with new name
				switch (dialogType) {
					case DIALOG_TYPE_NEW:
						CreateFolderOperation createFolderOperation = new CreateFolderOperation(itemID, newName);
						createFolderOperation.setCallback(operationCallback);
						// Registering before start() gives operationId the value that
						// onSaveInstanceState, onPause and onResume use for this operation.
						operationId = AsyncOperationsManager.getInstance().addOperation(createFolderOperation);
						createFolderOperation.start();
						updateViews(createFolderOperation);
						break;
					case DIALOG_TYPE_RENAME:
						if (itemType == ITEM_TYPE_FOLDER) {
							RenameOperation renameOperation = new RenameOperation(itemID, RenameOperation.RenameType.FOLDER,
									newName);
							renameOperation.setCallback(operationCallback);
							operationId = AsyncOperationsManager.getInstance().addOperation(renameOperation);
							renameOperation.start();
							updateViews(renameOperation);
						} else {
							// append file extension if needed
							if (extension != null && !extension.isEmpty()) {
								String dotAndExtension = "." + extension;
								if (!newName.endsWith(dotAndExtension)) {
									newName = newName + dotAndExtension;
								}
							}
							RenameOperation renameOperation = new RenameOperation(itemID, RenameOperation.RenameType.FILE,
									newName);
							renameOperation.setCallback(operationCallback);
							operationId = AsyncOperationsManager.getInstance().addOperation(renameOperation);
							renameOperation.start();
							updateViews(renameOperation);
						}
						break;
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AsyncOperationsManager.getInstance().setCallback(operationId, operationCallback);
	}

	private IAsyncOperationCallback operationCallback = new IAsyncOperationCallback() {
		@Override
		public void onOperationFinish(IAsyncOperation operation) {
			// The dialog is dismissed in every case; success then may navigate, failure shows the
			// server error.
			dismiss();
			if (operation.isSuccess()) {
				// Only createNewFolderDialog sets the picker flag, so here the operation is a
				// folder creation; the new folder is read from the local database by id and handed
				// to the picker activity.
				if (isStartedFromPicker) {
					if (getActivity() instanceof PickerActionHandler) {
						if (operation instanceof CreateFolderOperation) {
							CreateFolderOperation op = (CreateFolderOperation) operation;
							long folderId = op.getCreatedFolder().getFolderId();
							HTFolder folder = HTFolderDBHelper.getHTFolder(folderId);
							((PickerActionHandler) getActivity()).requestOpenFolder(folder);
						}
					}
				} else if (asParent)
					startInNewFolder(getActivity());
			} else {
				HTServerException e = (HTServerException) operation.getException();
				Util.showSimpleAlertDialogFragment(e);
			}
		}
	};

	private void startInNewFolder(Context context) {
		// Relaunches FoldersActivity, asking it to close the current fragment and start inside the
		// renamed folder's id.
		if (dialogType == DIALOG_TYPE_RENAME && itemType == ITEM_TYPE_FOLDER) {
			Intent restart = new Intent(context, FoldersActivity.class);
			restart.putExtra("close_current_fragment", true);
			restart.putExtra("start_with_folder", itemID);
			context.startActivity(restart);
		}
	}
}
