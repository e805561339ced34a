package com.lantanix.android.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for managing options menu, context menu and action bar buttons.
 * It is informed about state changes through the state mask and enables, disables or hides the items accordingly.
 */
public class MenuMutator {

	/**
	 * HIDE toggles visibility and keeps items enabled. DISABLE keeps items visible and toggles
	 * enabled.
	 */
	public enum MUTATE_TYPE {HIDE,DISABLE}
	public enum MENU_TYPE {OPTIONS,CONTEXT}

	/**
	 * Each state is a distinct single bit, so several states can be OR'd into one mask and tested
	 * independently.
	 */
	public static final int STATE_SINGLE_FILE_SELECTED = 0x1;
	public static final int STATE_MULTIPLE_FILES_SELECTED = 0x2;
	public static final int STATE_SINGLE_FOLDER_SELECTED = 0x4;
	public static final int STATE_MULTIPLE_FOLDERS_SELECTED = 0x8;
	public static final int STATE_FILE_AND_FOLDER_SELECTED = 0x10;
	public static final int STATE_NO_NET_CONNECTION = 0x20;
	public static final int STATE_NOT_WRITABLE = 0x40;
	public static final int STATE_NOT_DELETABLE = 0x80;
	public static final int STATE_NOT_RENAMEABLE = 0x100;
	public static final int STATE_NOT_SHAREABLE = 0x200;
	public static final int STATE_EMPTY = 0x400;							// The selection is empty
	public static final int STATE_ROOT_FOLDER = 0x800;						// The folder is root folder
	public static final int STATE_ROOT_FOLDER_NONOWNED = 0x1000;			// The root folder does not belong to the current user
	public static final int STATE_OPTIONS_MENU_FOLDER = 0x2000;				// This is operation for folder itself instead for children
	/**
	 * No actionMap entry includes this bit, so setting it turns off every mapped action.
	 */
	public static final int STATE_FORCE_DISABLE_ACTIONS = 0x4000;

	private MUTATE_TYPE type;
	private int mask = 0;
	private Menu menu;

	/*
	 * State map define the menu ID and its enabling state mask. The bit in the state mask is defined
	 * as the same as above STATE_* const. An action is available when every bit of the current mask
	 * is also set in its state mask.
	 */
	private static final Map<Integer, Integer> actionMap = new HashMap<Integer, Integer>( 21);
	static {
		// Example: with mask 0x21 (single file selected, no connection), rename has 0x1 but not
		// 0x20. So (value & 0x21) is 0x1, not 0x21, and rename is off. Move also lacks 0x20 and is
		// off too.
		actionMap.put(R.id.new_file, STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.new_folder, STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.upload, STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.sort, STATE_NO_NET_CONNECTION | STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_ROOT_FOLDER | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.email, STATE_SINGLE_FOLDER_SELECTED | STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.move, STATE_SINGLE_FILE_SELECTED | STATE_MULTIPLE_FILES_SELECTED | STATE_SINGLE_FOLDER_SELECTED | STATE_MULTIPLE_FOLDERS_SELECTED | STATE_FILE_AND_FOLDER_SELECTED | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.delete, STATE_SINGLE_FILE_SELECTED | STATE_MULTIPLE_FILES_SELECTED | STATE_SINGLE_FOLDER_SELECTED | STATE_MULTIPLE_FOLDERS_SELECTED | STATE_FILE_AND_FOLDER_SELECTED | STATE_NOT_WRITABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.rename, STATE_SINGLE_FILE_SELECTED | STATE_SINGLE_FOLDER_SELECTED | STATE_NOT_DELETABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.share, STATE_SINGLE_FOLDER_SELECTED | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_EMPTY | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);
		actionMap.put(R.id.folder_view_type_switch, STATE_NO_NET_CONNECTION | STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY | STATE_ROOT_FOLDER | STATE_ROOT_FOLDER_NONOWNED | STATE_OPTIONS_MENU_FOLDER);

		actionMap.put(R.id.send, STATE_SINGLE_FILE_SELECTED | STATE_MULTIPLE_FILES_SELECTED | STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY);
		actionMap.put(R.id.copy_link, STATE_SINGLE_FILE_SELECTED | STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY);
		actionMap.put(R.id.email_link, STATE_SINGLE_FILE_SELECTED | STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY);
		actionMap.put(R.id.offline, STATE_SINGLE_FILE_SELECTED | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY);
		actionMap.put(R.id.open_in, STATE_NOT_WRITABLE | STATE_NOT_DELETABLE | STATE_NOT_RENAMEABLE | STATE_NOT_SHAREABLE | STATE_EMPTY);

		// These nav items stay available with an empty mask or with only the no-connection bit
		// set. Any other bit turns them off.
		actionMap.put(R.id.nav_item_my_files, STATE_NO_NET_CONNECTION );
		actionMap.put(R.id.nav_item_tracker, STATE_NO_NET_CONNECTION );
		// A value of 0 means the item is available only when the mask is 0. Any set state bit
		// turns it off.
		actionMap.put(R.id.nav_item_send, 0 );
		actionMap.put(R.id.nav_item_share, 0 );
		actionMap.put(R.id.nav_item_upload, 0 );
		actionMap.put(R.id.nav_item_settings, STATE_NO_NET_CONNECTION );
		actionMap.put(R.id.nav_item_iap, 0 );
	}

	/**
	 * Interface that can be implemented to request an updated mask prior
	 * to performing operations.
	 */
	public interface RequestMask {
		/**
		 * Implementers receive the mutator and are expected to set its mask before it is applied.
		 */
		void requestMask( MenuMutator mutator );
	}

	/**
	 * Creates a new MenuMutator for the given Menu and Type
	 *
	 * @param menu to be manipulated
	 * @param type specifies the manipulation type whether it will be enable/disable or hide/show
	 */
	public MenuMutator( Menu menu, MUTATE_TYPE type ) {
		// The mask starts at 0, so every mapped action counts as enabled until a mask is set.
		this.menu = menu;
		this.type = type;
	}

	/**
	 * Set the bit mask for the menu state
	 */
	public void setMask( int mask ) {
		// This only records the state. The menu does not change until mutateMenu runs again.
		this.mask = mask;
	}

	/**
	 * Logical OR the mask given with the previously set mask.
	 */
	public void addMask( int mask ) {
		this.mask |= mask;
	}

	/**
	 * Logical AND NOT the mask given with the previously set mask.
	 */
	public void removeMask( int mask ) {
		this.mask &= ~ mask;
	}

	/**
	 * For a given action id it will return true or false depending on which mask is set.
	 *
	 * @param actionId general id that specifies a particular action to be performed.
	 * @return boolean specifies whether the action can be enabled or disabled
	 */
	public boolean isActionEnabled( int actionId ) {
		Integer mask_value = actionMap.get( actionId );
		// Ids missing from actionMap are always reported as enabled.
		return ( mask_value == null || ( mask_value & mask ) == mask );
	}

	/**
	 * For the given mask, it will hide or disable the options menu items depending upon the MUTATE_TYPE specified.
	 */
	public void mutateMenu() {
		Integer mask_value;
		// Only the menu's direct items are visited. Items of a submenu are not checked.
		for ( int itemIndex = 0; itemIndex < menu.size(); itemIndex++) {
			MenuItem menuItem = menu.getItem(itemIndex);
			mask_value = actionMap.get(menuItem.getItemId());
			// Items without an actionMap entry are left exactly as they are.
			if ( mask_value != null ) {
                boolean actionEnabled = ( mask_value & mask ) == mask;
                if ( type == MUTATE_TYPE.HIDE ) {
					// Reset enabled here so an item disabled by an earlier DISABLE pass is not
					// shown greyed out.
					menuItem.setEnabled( true );
					menuItem.setVisible( actionEnabled );
                } else {
                    menuItem.setVisible( true );
                    menuItem.setEnabled(actionEnabled);
                }
                // This must run after visibility and enabled state are set. The delete colour
                // reads isEnabled and the iap case overrides visibility.
                updateMenuItem( menuItem );
            }
		}
	}

	private void updateMenuItem(@NotNull MenuItem item) {
		switch (item.getItemId()) {
            // Visibility comes only from the "upgradable" preference, whatever the mask decided.
            case R.id.nav_item_iap: {
                SharedPreferences prefs = Common.getSharedPreferences(HTApplication.getAppContext());
                boolean isAccountUpgradeAvailable = prefs.getBoolean("LantaNix.upgradable", false);
                item.setVisible(isAccountUpgradeAvailable);
            } break;
            case R.id.delete: {
                CharSequence oldItemTitle = item.getTitle();
                // Restyle the title on every pass; the condensed title keeps the plain text
                if (oldItemTitle.toString().equals(String.valueOf(item.getTitleCondensed()))) {
                    SpannableString newItemTitle = new SpannableString(oldItemTitle.toString());
                    Resources resources = HTApplication.getAppContext().getResources();
                    int color = item.isEnabled() ? R.color.text_warning : R.color.but_white_disabled;
                    newItemTitle.setSpan(new ForegroundColorSpan(resources.getColor(color)), 0, newItemTitle.length(), 0);
                    newItemTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, newItemTitle.length(), 0);
                    item.setTitle(newItemTitle);
                    item.setTitleCondensed(oldItemTitle.toString());
                }
            } break;
        }
	}
}
