/*
 * Popup listing sort orders for items. Its checked entry mirrors the sort type stored in
 * HTItemDBHelper, and a click writes a new sort back there. Choosing the current type flips the
 * direction, while choosing another type calls setSort with the type alone. Its themed context
 * swaps each inflated CheckBox for a hidden one that marks the row's parent as activated instead
 * of drawing a box.
 */
package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.lantanix.android.R;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.db.HTItemDBHelper.SortDir;
import com.lantanix.android.db.HTItemDBHelper.SortType;

class SortByPopupMenu extends PopupMenu {

	public static SortByPopupMenu create(Activity source, View anchorView) {
		// Without an anchor, the platform action bar container, looked up by resource name, is
		// used.
		if (anchorView == null) {
			View decor = source.getWindow().getDecorView();
			int resId = source.getResources().getIdentifier("action_bar_container", "id", "android");
			anchorView = decor.findViewById(resId);
		}

		return new SortByPopupMenu(source, anchorView);
	}

	private SortByPopupMenu(Context cxt, View anchorView) {
		super(new MenuStyle(cxt), anchorView);
		inflate(R.menu.menu_sort_by_options);

		Menu menu = getMenu();
		// Every item is unchecked first, then only the one matching the stored sort type is
		// checked.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setCheckable(true).setChecked(false);
		}
		MenuItem selectedItem = getMenu().findItem(getSelectedMenuItemId());
		selectedItem.setCheckable(true).setChecked(true);

		setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				SortType sortTypeSelected = null;
				switch (item.getItemId()) {
					case R.id.name:
						sortTypeSelected = SortType.NAME;
						break;
					case R.id.extension:
						sortTypeSelected = SortType.EXTENSION;
						break;
					case R.id.date:
						sortTypeSelected = SortType.DATE;
						break;
					case R.id.size:
						sortTypeSelected = SortType.SIZE;
						break;
				}
				boolean selected = true;

				// Unrecognised item ids leave the sort unchanged and report the click as not
				// handled.
				if (sortTypeSelected == null) {
					selected = false;
				} else {
					if (sortTypeSelected == HTItemDBHelper.getSortType()) {
						// toggle sortDir
						SortDir sortDirSelected = SortDir.ASC;
						switch (HTItemDBHelper.getSortDir()) {
							case DESC:
								sortDirSelected = SortDir.ASC;
								break;
							case ASC:
								sortDirSelected = SortDir.DESC;
								break;
						}
						HTItemDBHelper.setSort(sortTypeSelected, sortDirSelected);
					} else {
						HTItemDBHelper.setSort(sortTypeSelected);
					}
				}

				return selected;
			}
		});

	}

	public static class MenuStyle extends ContextThemeWrapper {
		public MenuStyle(Context base) {
			super(base, R.style.AppTheme);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every CheckBox inflated through this context becomes a ListenerCheckBox; other tags
			// return null, which leaves them to the default inflation.
			inflater.setFactory(new LayoutInflater.Factory() {
				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					return name.equalsIgnoreCase("CheckBox") ? new ListenerCheckBox(context) : null;
				}
			});
		}

		public static class ListenerCheckBox extends CheckBox {
			public ListenerCheckBox(Context context) {
				super(context);
				super.setVisibility(GONE);
			}

			@Override
			public void setVisibility(int visibility) {
				// keeps the check box hidden; visibility changes are ignored
			}

			@Override
			public void setChecked(boolean checked) {
				// The checked state is shown through the parent row's activated background; the
				// box's own checked state is never set here.
				if (getParent() instanceof View) {
					View parent = (View) getParent();
					parent.setBackgroundResource(R.drawable.popup_menu_item_background_checked_selector);
					parent.setActivated(checked);
				}
			}
		}
	}

	public static int getSelectedMenuItemId() {
		// Returns 0 when the stored sort type matches none of the cases.
		int res = 0;
		switch (HTItemDBHelper.getSortType()) {
			case NAME:
				res = R.id.name;
				break;
			case EXTENSION:
				res = R.id.extension;
				break;
			case DATE:
				res = R.id.date;
				break;
			case SIZE:
				res = R.id.size;
				break;
		}

		return res;
	}
}
