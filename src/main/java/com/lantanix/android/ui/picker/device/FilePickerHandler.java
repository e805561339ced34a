/*
 * Keeps a list of the files the user has checked in the picker's ListView and reports its size to
 * an ActivityActionHandler after every change. Clicking a folder clears the checks and the list,
 * then asks the handler to open that folder. onCreateActionMode returns false, so the modal action
 * mode never starts and selection changes only through onItemClick.
 */
package com.lantanix.android.ui.picker.device;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantanix.android.analytics.AnalyticsManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilePickerHandler implements AdapterView.OnItemClickListener,
		AbsListView.MultiChoiceModeListener {

	public interface ActivityActionHandler {

		public void requestOpenFolder(File clickedFolder);

		public void notifyCountItem(int count);
	}

	private final ActivityActionHandler actionHandler;
	/**
	 * Follows the ListView's checks for files; it may be the list handed in by the second
	 * constructor, shared with a previous handler.
	 */
	private List<File> selected;

	public FilePickerHandler(ActivityActionHandler actionHandler) {
		super();
		this.actionHandler = actionHandler;
		selected = new LinkedList<File>();
	}

	/**
	 * Reuses an earlier selection list and reports its size immediately, so the shown count
	 * matches right after the handler is rebuilt.
	 */
	public FilePickerHandler(ActivityActionHandler actionHandler,
			List<File> selected) {
		super();
		this.actionHandler = actionHandler;
		this.selected = selected;
		actionHandler.notifyCountItem(selected.size());
	}

	public ActivityActionHandler getActionHandler() {
		return actionHandler;
	}

	public List<File> getList() {
		return selected;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		File item = (File) adapterView.getItemAtPosition(position);
		// Checked positions refer to the current listing, so they and the file list are cleared
		// before a different folder is opened.
		if (item.isDirectory()) {
			deselectAllFiles((ListView) adapterView);
			actionHandler.requestOpenFolder(item);
		} else {
			ListView lv = (ListView) adapterView;
			// Toggles the check by hand, then reads it back to choose between add and remove, so a
			// file is never added twice.
			lv.setItemChecked(position, !lv.isItemChecked(position));
			if (lv.isItemChecked(position))
				selected.add(item);
			else
				selected.remove(item);
			actionHandler.notifyCountItem(selected.size());
			// An analytics event is sent on every file click, checked or unchecked, with the
			// file's byte length as a string.
			trackEventFileSize(item);
		}
	}

	private void trackEventFileSize(File item) {
		Map<String, Object> contextData = new HashMap<String, Object>();
		contextData.put("Size", String.valueOf(item.length()));
		AnalyticsManager.getInstance().trackEvent("store/filesize", contextData);
	}

	private void deselectAllFiles(ListView list) {
		list.clearChoices();
		selected.clear();
		actionHandler.notifyCountItem(selected.size());
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning false cancels the action mode, so a long press doesn't enter contextual mode.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

}
