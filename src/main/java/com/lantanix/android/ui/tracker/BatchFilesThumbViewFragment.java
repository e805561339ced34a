/*
 * Shows one batch's files as a large main image plus, for multi-file batches that are not deleted,
 * a horizontal strip of small images. Tapping a strip item calls setSelectedFileIndex. That method
 * updates the main image with a flip direction derived from the old and new index, and refreshes
 * the name, the one-based position text, the size, the tap target and the checked strip item. The
 * strip adapter reads the list's checked position when binding, so the selection frame follows
 * that call. The selected index and the batch id and type are saved to the bundle and restored in
 * onCreateView.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.branding.hightail.HightailIconProvider;
import com.lantanix.android.db.SRTBatchDBHelper;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.util.Log;

import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class BatchFilesThumbViewFragment extends Fragment {
	public static final String KEY_BATCH_ID = "id";
	public static final String KEY_BATCH_TYPE = "type";
	private static final String KEY_SELECTED_INDEX = "index";

	private SRTBatch batch;
	private FlipFlopImageView mainThumb;
	private TwoWayView thumbsList;
	private TextView fileNameText;
	private TextView fileIndexText;
	private TextView fileSizeText;
	/**
	 * Zero-based index into the batch's files; it survives recreation through KEY_SELECTED_INDEX.
	 */
	private int selectedFileIndex = 0;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The bundle must hold the id and type whenever no batch was set through setBatch.
		if (batch == null) {
			String id = savedInstanceState.getString(KEY_BATCH_ID);
			SRTBatch.BatchType type = SRTBatch.BatchType.values()[savedInstanceState.getInt(KEY_BATCH_TYPE)];
			batch = SRTBatchDBHelper.getSRTBatch(id, type);
		}
		
		View v = inflater.inflate(R.layout.fragment_srt_expanded_file_view_thumbs, container, false);
		mainThumb = (FlipFlopImageView) v.findViewById(R.id.thumbMain);
		if (batch.getStatus() == SRTBatch.BatchStatus.DELETED) {
			mainThumb.setVisibility(View.GONE);
		}
		
		fileNameText = (TextView) v.findViewById(R.id.fileNameText);
		fileIndexText = (TextView) v.findViewById(R.id.fileBatchIndexText);
		fileIndexText.setVisibility(batch.isMultiFile() ? View.VISIBLE : View.GONE);
		fileSizeText = (TextView) v.findViewById(R.id.fileSizeText);

		thumbsList = (TwoWayView) v.findViewById(R.id.thumbList);
		// The strip is only useful with several files and is hidden for deleted batches, along
		// with the main image.
		if (batch.getStatus() == SRTBatch.BatchStatus.DELETED || !batch.isMultiFile()) {
			thumbsList.setVisibility(View.GONE);
		} else {
			ThumbListAdapter adapter = new ThumbListAdapter(getActivity(), batch.getBatchFiles(), this);
			thumbsList.setAdapter(adapter);
			thumbsList.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
		}

		if (savedInstanceState != null) {
			// On first creation there is no bundle and the index stays 0.
			selectedFileIndex = savedInstanceState.getInt(KEY_SELECTED_INDEX, 0);
		}
		// Must run after all views are found, because it writes into each of them.
		setSelectedFileIndex(selectedFileIndex);
		
		return v;
	}

	public void setBatch(SRTBatch batch) {
		this.batch = batch;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putInt(KEY_SELECTED_INDEX, selectedFileIndex);
		state.putString(KEY_BATCH_ID, batch.getId());
		state.putInt(KEY_BATCH_TYPE, batch.getType().ordinal());
	}
	
	protected void setSelectedFileIndex(int index) {
		// The old index is captured before it is overwritten so the flip direction can compare the
		// two; on the first call both are equal.
		int oldIndex = selectedFileIndex;
		selectedFileIndex = index;
		// The index must be within the batch's file list, or List.get throws
		// IndexOutOfBoundsException.
		final SRTBatch.File selectedFile = batch.getBatchFiles().get(index);
		
		FlipFlopImageView.Direction dxn = FlipFlopImageView.Direction.fromIndices(oldIndex, index);
		mainThumb.setImageResource(getImageResource(index), dxn);
		
		// The listener is replaced on each selection so a tap opens the file captured at that
		// moment.
		mainThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackerPreviewActions.openFile(getActivity(), selectedFile);
			}
		});
		fileNameText.setText(selectedFile.getName());
		if (batch.isMultiFile()) {
			String fileIndexTextFormat = getResources().getString(R.string.srt_selected_file_index);
			// Shown one-based: index 2 in a 5-file batch is formatted with 3 and 5.
			fileIndexText.setText(String.format(fileIndexTextFormat, index + 1, batch.getBatchFiles().size()));
		}
		fileSizeText.setText(selectedFile.getSizeString());
		
		thumbsList.setItemChecked(index, true);
	}
	
	private class ThumbListAdapter extends ArrayAdapter<SRTBatch.File> {

		BatchFilesThumbViewFragment parentFragment;
		
		public ThumbListAdapter(Context context, List<SRTBatch.File> objects, BatchFilesThumbViewFragment parentFragment) {
			// Resource id 0 is passed because getView creates its own item views.
			super(context, 0, objects);
			this.parentFragment = parentFragment;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ThumbsListItemView(parent.getContext(), parent);
			}
			ThumbsListItemView tliView = (ThumbsListItemView) convertView;
			
			// The listener is rebound on every call because a recycled view now stands for a new
			// position.
			tliView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("ThumbList", "methinks iv'e been clicked! my position: " + position);
					parentFragment.setSelectedFileIndex(position);
				}
			});
			
			tliView.getImageView().setImageResource(getImageResource(position));
			
			TwoWayView twParent = (TwoWayView) parent;
			// Checked state is recomputed from the list so a recycled view does not keep a stale
			// selection frame.
			tliView.setChecked(twParent.getCheckedItemPosition() == position);
			
			getItem(position).getId();
			
			return convertView;
		}
		
		public class ThumbsListItemView extends FrameLayout implements Checkable {
			ImageView imageView;
			View selectionView;
			boolean checked = false;
			
			public ThumbsListItemView(Context context, ViewGroup parent) {
				super(context);
				
				// square thumbnail sized to the list height
				int thumblistSize = parent.getHeight();
				TwoWayView.LayoutParams layoutParams = new TwoWayView.LayoutParams(thumblistSize, thumblistSize);
				setLayoutParams(layoutParams);
				
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				this.addView(imageView);
				
				selectionView = new View(context);
				// Added after the image, so FrameLayout draws the frame on top of it.
				selectionView.setBackgroundResource(R.drawable.thumb_selector_frame);
				selectionView.setVisibility(View.GONE);
				this.addView(selectionView);
			}

			public ImageView getImageView() {
				return imageView;
			}
			
			@Override
			public boolean isChecked() {
				return checked;
			}
			@Override
			public void setChecked(boolean checked) {
				this.checked = checked;
				selectionView.setVisibility(checked ? View.VISIBLE : View.GONE);
			}
			@Override
			public void toggle() {
				setChecked(!checked);
			}
		}
	}

	/**
	 * The image is an icon picked from the file name's type, not a rendered preview; a new
	 * provider is made per call.
	 */
	public int getImageResource(int index) {
		HightailIconProvider iconProvider = new HightailIconProvider();
		return iconProvider.getIconResourceFromFilename(batch.getBatchFiles().get(index).getName());
	}
}
