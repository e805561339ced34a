/*
 * Renders a list whose first position is a fixed header layout and whose other positions are
 * recipient dropdown items. Each item shows a name, an email address and a thumbnail, read through
 * column indexes from MRUDBHelper.COLUMNS_MAP. Two view types keep header rows and item rows apart
 * when the list recycles views. Because of this, a recycled item row always carries the ItemHolder
 * it was given at inflation. convertToString formats the current row through RecipientEntry and a
 * string resource.
 */
package com.android.ex.chips.recipientchip;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.ex.chips.RecipientEntry;
import com.lantanix.android.R;
import com.lantanix.android.db.MRUDBHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Cursor adapter that shows recent recipients in the recipient dropdown
 * layout, with a header row at the first position.
 */
public class RecentEmailAdapter extends SimpleCursorAdapter {

	private final Context context;
	/**
	 * View type ids must lie from zero to getViewTypeCount() minus one. Two ids are used: this one
	 * for the header and DEFAULT_VIEW for items.
	 */
	private final int HEADER_VIEW = 0;
	private final int DEFAULT_VIEW = 1;
	/**
	 * Only this position is drawn with the header layout. Every other position is drawn as a
	 * recipient item.
	 */
	private final int HEADER_POSITON = 0;

	public RecentEmailAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two ids that getItemViewType can return. The list then hands a row back as
		// convertView only to positions of the same type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == HEADER_POSITON ? HEADER_VIEW : DEFAULT_VIEW;
	}

	@Override
	@Nullable
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated once and returned as is. It reads no cursor data and sets no tag.
		if (position == HEADER_POSITON) {
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.list_header_layout, parent, false);
			}
		} else {
			final ItemHolder holder;
			if (rowView == null) {
				rowView = inflater.inflate(
						R.layout.chips_recipient_dropdown_item, parent, false);
				holder = new ItemHolder();
				holder.itemTitle = (TextView) rowView
						.findViewById(android.R.id.title);
				holder.itemSubText = (TextView) rowView
						.findViewById(android.R.id.text1);
				holder.itemIcon = (ImageView) rowView
						.findViewById(android.R.id.icon);
				rowView.setTag(holder);
			} else {
				// Because of the separate view types, this branch only receives rows built by the
				// item branch above, so the tag holds an ItemHolder.
				holder = (ItemHolder) rowView.getTag();
			}

			// getItem moves the cursor to the same index as the list position, so position 1 reads
			// cursor row 1.
			Cursor c = (Cursor) getItem(position);
			String _email = c.getString(MRUDBHelper.COLUMNS_MAP
					.get(Email.ADDRESS));
			String _name = c.getString(MRUDBHelper.COLUMNS_MAP
					.get(Contacts.DISPLAY_NAME));
			holder.itemTitle.setText(_name);
			// Shown only when the address is non-empty and differs from the name text. Otherwise
			// it is hidden so the same text is not shown twice.
			if (!TextUtils.isEmpty(_email) && !_email.equals(_name)) {
				holder.itemSubText.setVisibility(View.VISIBLE);
				holder.itemSubText.setText(_email);

			} else {
				holder.itemSubText.setVisibility(View.GONE);
			}
			String thumbnailUri = c.getString(MRUDBHelper.COLUMNS_MAP
					.get(Contacts.PHOTO_THUMBNAIL_URI));

			// Both branches set the icon, so a recycled row drops the previous recipient's
			// picture.
			if (TextUtils.isEmpty(thumbnailUri)) {
				holder.itemIcon.setImageURI(Uri.EMPTY);
			} else {
				holder.itemIcon.setImageURI(Uri.parse(thumbnailUri));
			}
		}
		return rowView;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		final RecipientEntry contact = RecipientEntry
				.constructEntryFromCursor(cursor);
		// The display name fills the format's first argument and the destination its second.
		String text = context.getString(R.string.to_string_cursor_format);
		return String.format(text, contact.getDisplayName(), contact.getDestination());
	}

	/**
	 * Child views of one item row, cached in its tag so they are found only once.
	 */
	private class ItemHolder {
		TextView itemTitle;
		TextView itemSubText;
		ImageView itemIcon;
	}

}
