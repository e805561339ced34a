/*
 * Shows one level of the share folder browser. Only folders that pass the share check are enabled,
 * and files never are. The displayed folder's id and shareability are reported to
 * SharePickerActivity when the view is built and again each time the loader delivers an updated
 * folder. isShareEnabled derives shareability by running the single-folder context-menu rules
 * against a MenuMutator and reading whether the share action ends up enabled. List clicks and
 * multi-choice events go through a SharePickerActionHandler that wraps the base actionHandler.
 */
package com.lantanix.android.ui.share;

import android.app.Activity;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.MenuMutator;
import com.lantanix.android.ui.folders.ContextActions;
import com.lantanix.android.ui.send.WorkspacePickerContentsAdapter;
import com.lantanix.android.ui.send.WorkspacePickerFragment;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class SharePickerFragment extends WorkspacePickerFragment {

	private SharePickerActivity activity;
	private SharePickerActionHandler listActionHandler;

	public static SharePickerFragment newInstance(Bundle arguments) {
		SharePickerFragment result = new SharePickerFragment();
		result.setArguments(arguments);
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		// Only a SharePickerActivity host is stored; the field is what receives
		// validatePositiveButton calls.
		if (activity != null && activity instanceof SharePickerActivity) {
			this.activity = (SharePickerActivity) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.upload_file_picker_view, container, false);
        setUpViews(result);

		// Runs before the list setup and the button check, both of which read folder.
		retrieveFolderToOpen(savedInstanceState);
		initializeFolderListView();
		restoreBackStack(savedInstanceState);
		activity.validatePositiveButton(folder.getFolderId(), isShareEnabled(folder));

		return result;
	}

	private void initializeFolderListView()
	{
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setAdapter(new WorkspacePickerContentsAdapter(getActivity(), folder));
		// getPickedFolders reads its selection from this handler, so the handler must exist before
		// that call.
		listActionHandler = new SharePickerActionHandler(actionHandler);
		listActionHandler.setSaveStateOnFolderChanged(true);
		// Folders are marked non-selectable in the handler.
		listActionHandler.setFoldersSelectable(false);
		listView.setOnItemClickListener(listActionHandler);
		listView.setMultiChoiceModeListener(listActionHandler);
	}

	@Override
	protected WorkspacePickerContentsAdapter createAdapter(HTFolder folder) {
		WorkspacePickerContentsAdapter result = new WorkspacePickerContentsAdapter(getActivity(), folder){
			@Override
			public boolean isEnabled(int position) {
				HTItem item = getItem(position);
				// A file row is always disabled; a folder row is enabled only when isShareEnabled
				// accepts that folder.
				return item instanceof HTFile ? false : isShareEnabled((HTFolder)item);
			}
		};
		return result;
	}

	@NotNull
	public ArrayList<Long> getPickedFolders() {
		return listActionHandler.getSelectedFolderIds();
	}

	@Override
	public void onLoadFinished(Loader<HTFolder> loader, HTFolder updatedFolder) {
		super.onLoadFinished(loader, updatedFolder);
		// Re-checked after super has handled updatedFolder, so the button follows the reloaded
		// folder's rights.
		activity.validatePositiveButton(folder.getFolderId(), isShareEnabled(folder));
	}

	/** Here is the logic which determines what can be shared in PickerActivity. */
	public static boolean isShareEnabled(HTFolder folder) {
		// Used without a menu: mutateForSingleFolderOptions toggles actions on it, and the
		// resulting state of the share action is the answer.
		MenuMutator menuMutator = new MenuMutator(null, null);
		ContextActions.mutateForSingleFolderOptions(menuMutator, folder);

		return menuMutator.isActionEnabled(R.id.share);
	} // isShareEnabled
}
