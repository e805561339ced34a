/*
 * Lists a batch's files as rows added by hand to a LinearLayout, using an ArrayAdapter only to
 * build each row view. Up to MAX_UNEXPANDED_ROWS files are all shown; above that, the first four
 * rows appear followed by a "more" button, and the expand and contract listeners swap the
 * remaining rows in and out and flip the button's text and listener. The code relies on the child
 * layout being row, divider, row, divider, … and, when present, button, divider, because both
 * listeners find what to remove by counting children from the end. isExpanded records which state
 * is drawn, and addFileRows reads it.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.branding.hightail.HightailIconProvider;
import com.lantanix.android.db.SRTBatchDBHelper;
import com.lantanix.android.model.SRTBatch;

import java.util.List;

public class BatchFilesListViewFragment extends Fragment {
	public static final int MAX_UNEXPANDED_ROWS = 5;
	public static final String KEY_BATCH_ID = "id";
	public static final String KEY_BATCH_TYPE = "type";
	public static final String KEY_IS_EXPANDED = "expanded";
	
	private BatchFileListAdapter listAdapter;
	private LinearLayout itemsView;
	private boolean isExpanded = false;
	private TextView expandButton;

	private SRTBatch batch;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (batch == null) {
			String id = savedInstanceState.getString(KEY_BATCH_ID);
			SRTBatch.BatchType type = SRTBatch.BatchType.values()[savedInstanceState.getInt(KEY_BATCH_TYPE)];
			batch = SRTBatchDBHelper.getSRTBatch(id, type);
		}
		itemsView = (LinearLayout) inflater.inflate(R.layout.fragment_srt_expanded_file_view_list, container, false);
		// Resource id 0 is passed because getView inflates its own row layout.
		listAdapter = new BatchFileListAdapter(getActivity(), 0, batch.getBatchFiles());
		addFileRows(inflater);
		
		return itemsView;
	}

	private void addFileRows(LayoutInflater inflater) {
		int rowsToDraw;
		// Example: 5 files draws all 5 rows with no button; 7 files draws 4 rows plus a button
		// reading 3 hidden files (7 - 4).
		if (listAdapter.getCount() <= MAX_UNEXPANDED_ROWS || isExpanded) {
			rowsToDraw = listAdapter.getCount();
			expandButton = null;
		} else {
			rowsToDraw = MAX_UNEXPANDED_ROWS - 1;
			// Inflating with itemsView as parent but not attaching gives the button LinearLayout
			// params, which are reused every time it is re-added.
			expandButton = (TextView) inflater.inflate(R.layout.fragment_srt_expanded_file_view_list_more, itemsView, false);
			int hiddenRows = listAdapter.getCount() - rowsToDraw;
			String moreFilesText = getResources().getString(R.string.srt_file_list_expand_format, hiddenRows);
			expandButton.setText(moreFilesText);
		}
		
		android.view.ViewGroup.LayoutParams cellParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Dividers are one pixel tall and full width.
		android.view.ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		Context cxt = getActivity();
		
		for (int i = 0; i < rowsToDraw; ++i) {
			// Passing a null convertView makes each call inflate a fresh row, since the rows live
			// directly in itemsView.
			View row = listAdapter.getView(i, null, itemsView);
			itemsView.addView(row, cellParams);

			View divider = new View(cxt);
			divider.setBackgroundResource(R.drawable.folder_listview_divider);
			itemsView.addView(divider, dividerParams);
		}
		
		if (expandButton != null) {
			expandButton.setOnClickListener(clickToExpandListener);
			itemsView.addView(expandButton, expandButton.getLayoutParams());

			View divider = new View(cxt);
			divider.setBackgroundResource(R.drawable.folder_listview_divider);
			itemsView.addView(divider, dividerParams);
		}
	}	
	
	private View.OnClickListener clickToExpandListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			// The last two children are the button and its divider; they are removed so the extra
			// rows can be appended before the button is re-added at the end.
			int numViews = itemsView.getChildCount();
			itemsView.removeViews(numViews - 2, 2);

			Context cxt = getActivity();
			android.view.ViewGroup.LayoutParams cellParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			android.view.ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			
			// Starts at index 4, the first hidden file. With 7 files the child count goes from 10
			// to 8 after the removal, then to 14 after 3 row/divider pairs, then to 16 with the
			// button and divider.
			for (int i = MAX_UNEXPANDED_ROWS - 1; i < listAdapter.getCount(); ++i) {
				View row = listAdapter.getView(i, null, itemsView);
				itemsView.addView(row, cellParams);

				View divider = new View(cxt);
				divider.setBackgroundResource(R.drawable.folder_listview_divider);
				itemsView.addView(divider, dividerParams);
			}

			
			String lessFilesText = getResources().getString(R.string.srt_file_list_collapse);
			expandButton.setText(lessFilesText);
			// Switching listeners on the same button toggles between expanding and collapsing.
			expandButton.setOnClickListener(clickToContractListener);
			itemsView.addView(expandButton, expandButton.getLayoutParams());
			
			View divider = new View(cxt);
			divider.setBackgroundResource(R.drawable.folder_listview_divider);
			itemsView.addView(divider, dividerParams);

			isExpanded = true;
		}
	};

	private View.OnClickListener clickToContractListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {

			int numViews = itemsView.getChildCount();
			// Drops the button and divider first, so the extra rows are now the last children.
			itemsView.removeViews(numViews - 2, 2);
			
			numViews -= 2;
			
			int rowsToDraw = MAX_UNEXPANDED_ROWS - 1;
			// Each file past the fourth owns two children. With 7 files: 16 children become 14, 6
			// are removed starting at index 8, leaving 4 rows and dividers.
			int viewsToRemove = 2 * (listAdapter.getCount() - rowsToDraw);
			itemsView.removeViews(numViews - viewsToRemove, viewsToRemove);
			
			int hiddenRows = listAdapter.getCount() - rowsToDraw;
			String moreFilesText = getResources().getString(R.string.srt_file_list_expand_format, hiddenRows);
			expandButton.setText(moreFilesText);
			expandButton.setOnClickListener(clickToExpandListener);
			itemsView.addView(expandButton, expandButton.getLayoutParams());
			
			android.view.ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			View divider = new View(getActivity());
			divider.setBackgroundResource(R.drawable.folder_listview_divider);
			itemsView.addView(divider, dividerParams);

			// Fades the button from transparent to opaque for 500 ms, starting 1000 ms after the
			// animation begins.
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setStartOffset(1000);
			animation.setDuration(500);
			expandButton.setAnimation(animation);
			
			isExpanded = false;
		}
	};
	
	public void setBatch(SRTBatch batch) {
		this.batch = batch;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putString(KEY_BATCH_ID, batch.getId());
		state.putInt(KEY_BATCH_TYPE, batch.getType().ordinal());
	}

	/**
	 * Builds row views for the fragment; onItemClick is not attached to an AdapterView but called
	 * directly from each row's click listener.
	 */
	class BatchFileListAdapter extends ArrayAdapter<SRTBatch.File> implements AdapterView.OnItemClickListener {
		HightailIconProvider iconProvider;

		public BatchFileListAdapter(Context context, int resource, List<SRTBatch.File> files) {
			super(context, resource, files);
			iconProvider = new HightailIconProvider();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SRTBatch.File item = getItem(position);
			ItemHolder holder;

			// The holder is cached in the view tag for reuse, although addFileRows always passes a
			// null convertView.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.folder_view_row, null);
				holder = new ItemHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.thumb_icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
				holder.subtitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
				convertView.setTag(holder);
			} else
				holder = (ItemHolder) convertView.getTag();

			int iconRes = iconProvider.getIconResourceFromFilename(item.getName());
			holder.iconView.setImageResource(iconRes);
			
			holder.nameText.setText(item.getName());
			holder.subtitleText.setText(item.getSizeString());

			NetworkStateHolder.enableViewOnNetworkAvailable(convertView);

			// Viewable files in a batch that is not deleted get full opacity and open on tap.
			// Other rows are dimmed to 30% and, on tap, show a toast saying whether the batch is
			// deleted or the file expired.
			if (item.canView() && !batch.isDeleted()) {
				holder.setAllAlpha(1.0f);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Only position matters to onItemClick, so a null parent and the view id
						// as the item id are passed.
						onItemClick(null, view, position, view.getId());
					}
				});
			} else {
				holder.setAllAlpha(0.3f);
				convertView.setClickable(false);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Toast.makeText(getContext(), 
								batch.isDeleted() ?
										R.string.file_deleted_cant_download :
										R.string.file_expired_cant_download,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SRTBatch.File selectedFile = getItem(position);
			TrackerPreviewActions.openFile(getActivity(), selectedFile);	
		}
		
		private class ItemHolder {
			ImageView iconView;
			TextView nameText;
			TextView subtitleText;
			
			/**
			 * Dims the icon and both texts together.
			 */
			public void setAllAlpha(float alpha) {
				iconView.setAlpha(alpha);
				nameText.setAlpha(alpha);
				subtitleText.setAlpha(alpha);
			}
		}
	}
}
