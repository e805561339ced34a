/*
 * Shows one device folder's contents as a multi-select list. onCreateView restores the folder
 * path, builds a FilePickerHandler that reports to the host PickerActivity, wires up the list,
 * restores its state and restarts a DeviceContentsLoader. onLoadFinished then installs an adapter
 * over the folder's children. setRetainInstance keeps folderPath, listViewState and the selection
 * list across configuration changes, and the saved Bundle is the fallback. getPickedFiles reads
 * the picks from the ListView's checked positions, not from the handler's list.
 */
package com.lantanix.android.ui.picker.device;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.util.DeviceContentUtil;
import com.lantanix.android.util.HTItemIcons;
import com.lantanix.android.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PickerViewFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<File> {

	/**
	 * There is only one loader; initLoader destroys and recreates it under this id.
	 */
	private static final int PICKER_LOADER_ID = 0;

	private static final String FOLDER_KEY = "folder";
	private static final String LIST_KEY = "listViewState";

	private String folderPath;
	protected ListView listView;
	private View loadingIndicator;
	/**
	 * Saved in onStop; because the instance is retained, this field takes precedence over the
	 * Bundle copy in restoreListView.
	 */
	private Parcelable listViewState;
	private FilePickerHandler listActionHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before initLoader, because onCreateLoader reads folderPath.
		restoreFolder(savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_folder_view, container,
				false);
		// Must run before setupViews, which registers listActionHandler on the list; the cast
		// requires the host activity to be a PickerActivity.
		restoreHandler();
		setupViews(view);
		restoreListView(savedInstanceState);
		initLoader();
		return view;
	}

	protected void restoreHandler() {
		if (listActionHandler == null){
			listActionHandler = new FilePickerHandler((PickerActivity) getActivity());
		} else {
			// A new handler is built for the current activity but keeps the old selection list, so
			// the checked files survive the rebuild.
			listActionHandler = new FilePickerHandler((PickerActivity) getActivity(), listActionHandler.getList());
		}
	}

	protected void setupViews(View rootView) {
		loadingIndicator = rootView
				.findViewById(R.id.loading_progress_indicator);
		loadingIndicator.setVisibility(View.VISIBLE);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(listActionHandler);
		listView.setOnItemClickListener(listActionHandler);
	}

	protected void restoreFolder(Bundle savedInstanceState){
		// A path already in the field, from a retained instance or setHTFolder, wins over the
		// Bundle; STARTING_PATH is the default when neither has one.
		if (folderPath == null) {
			if (savedInstanceState != null) {
				folderPath = savedInstanceState.getString(FOLDER_KEY,
						DeviceContentUtil.STARTING_PATH);
			} else {
				folderPath = DeviceContentUtil.STARTING_PATH;
			}
		}
	}

	protected void restoreListView(Bundle savedInstanceState){
		if (this.listViewState != null) {
			listView.onRestoreInstanceState(this.listViewState);
		} else if (savedInstanceState != null) {
			Parcelable state = savedInstanceState.getParcelable(LIST_KEY);
			if (state != null) {
				listView.onRestoreInstanceState(state);
			}
		}
	}

	protected void initLoader() {
		// Restart the LoaderManager to make sure nothing has changed
		getLoaderManager().destroyLoader(PICKER_LOADER_ID);
		// AsyncTaskLoader's default onStartLoading does nothing, and DeviceContentsLoader doesn't
		// override it, so forceLoad is what starts the background load.
		getLoaderManager().initLoader(PICKER_LOADER_ID, null, this)
				.forceLoad();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setRetainInstance(true);
	}

	@Override
	public void onStop() {
		// Assumes onCreateView has run, because listView is read without a null check.
		listViewState = listView.onSaveInstanceState();
		super.onStop();
	}

	// =========================================================================
	// LoaderManager.LoaderCallbacks Methods
	// =========================================================================
	@Override
	public Loader<File> onCreateLoader(int id, Bundle args) {
		return new DeviceContentsLoader(getActivity(), folderPath);
	}

	@Override
	public void onLoadFinished(Loader<File> loader, File data) {
		loadingIndicator.setVisibility(View.GONE);
		// setAdapter resets the list's checks and scroll position, so the state is captured first
		// and reapplied once the new adapter is in place.
		Parcelable state = listView.onSaveInstanceState();
		listView.setAdapter(new PickerContentsListAdapter(data));
		// The empty_dir view appears when the adapter has no rows, for example when the folder
		// can't be listed.
		listView.setEmptyView(getView().findViewById(R.id.empty_dir));
		listView.onRestoreInstanceState(state);
	}

	@Override
	public void onLoaderReset(Loader<File> loader) {
	}

	public List<File> getPickedFiles() {
		List<File> out = new LinkedList<File>();
		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
		Adapter listAdapter = listView.getAdapter();
		// Positions missing from the SparseBooleanArray read as false, so only checked rows are
		// copied.
		for (int i = 0; i < listAdapter.getCount(); i++) {
			if (checkedPositions.get(i)) {
				File item = (File) listAdapter.getItem(i);
				if (item != null)
					out.add(item);
			}
		}
		return out;
	}

	public void setHTFolder(String folderPath) {
		this.folderPath = folderPath;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (listView != null)
			outState.putParcelable(LIST_KEY, listView.onSaveInstanceState());
		outState.putString(FOLDER_KEY, folderPath);
		super.onSaveInstanceState(outState);
	}

	// =========================================================================
	// Inner Classes
	// =========================================================================
	public class PickerContentsListAdapter extends ArrayAdapter<File> {
		/**
		 * These initializers call the fragment's getResources, so the adapter must be created
		 * while the fragment is attached.
		 */
		private String subtitleStringFormat = getResources().getString(
				R.string.files_subtitle_text_format); // multiple entries
		private Locale locale = getResources().getConfiguration().locale;
		private SimpleDateFormat modifiedDateFormat = new SimpleDateFormat(
				getResources().getString(R.string.date_time_condensed_format),
				locale);

		public PickerContentsListAdapter(File parent) {
			// Children are listed once, at construction; a reload builds a new adapter instead of
			// updating this one.
			super(getActivity(), R.layout.folder_view_row, getFilesList(parent));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			File item = getItem(position);

			ItemHolder holder;
			// Recycled rows reuse their ItemHolder, so findViewById runs only when a row is first
			// inflated.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.folder_view_row, parent,
						false);

				// configure view holder
				holder = new ItemHolder();
				holder.iconView = (ImageView) rowView
						.findViewById(R.id.thumb_icon);
				holder.nameText = (TextView) rowView
						.findViewById(R.id.name_text);
				holder.subtitleText = (TextView) rowView
						.findViewById(R.id.subtitle_text);
				rowView.setTag(holder);
			} else {
				holder = (ItemHolder) rowView.getTag();
			}

			// fill data
			holder.iconView.setImageResource(HTItemIcons.getIconResource(item));
			holder.nameText.setText(item.getName());
			// Folders hide the subtitle explicitly, because a recycled row may still show one from
			// a file.
			if (item.isFile()) {
				holder.subtitleText.setVisibility(View.VISIBLE);
				Date modifiedDate = new Date(
						item.lastModified());
				// The resource format receives two arguments: the formatted size, then the
				// modification time in the condensed date format.
				String subtitleText = String.format(subtitleStringFormat,
						Util.formattedFileSize(item.length()),
						modifiedDateFormat.format(modifiedDate));
				holder.subtitleText.setText(subtitleText);
			} else {
				holder.subtitleText.setVisibility(View.GONE);
			}
			return rowView;
		}

		private class ItemHolder {
			ImageView iconView;
			TextView nameText;
			TextView subtitleText;
		}
	}

	private static final File[] EMPTY_FILE_ARRAY = new File[0];

	/**
	 * A null parent maps to an empty array, and listFiles returns null when the path isn't a
	 * directory or can't be read, so the adapter always gets an array.
	 */
	private static File[] getFilesList(File parent) {
		File[] files;
		if (parent == null) {
			files = EMPTY_FILE_ARRAY;
		} else {
			File[] listed = parent.listFiles();
			files = listed == null ? EMPTY_FILE_ARRAY : parent.listFiles();
		}
		return files;
	}
}
