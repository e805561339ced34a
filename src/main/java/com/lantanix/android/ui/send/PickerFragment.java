package com.lantanix.android.ui.send;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for Picker [Small] fragments
 * These fragments should know how to transform the internally-provided entries
 * into a list of files.
 */
public interface PickerFragment
{
	<T extends Serializable> List<T> getPickedFiles();

	/**
	 * Notifies the fragment that the menu should be created.
	 */
	void onMenuCreated();

	String getPickedFileName();
}
