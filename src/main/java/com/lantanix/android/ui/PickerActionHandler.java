package com.lantanix.android.ui;

import com.lantanix.android.model.HTFolder;

import org.jetbrains.annotations.Nullable;

/**
 * This interface is for handling action after the users pick something in Picker activity
 */
public interface PickerActionHandler {

	/**
	 * Request user to perform action to open the given folder. If the folder is null, it is requested 
	 * to open root folder.  
	 * 
	 * @param folder
	 */
	void requestOpenFolder(@Nullable HTFolder folder);
}
