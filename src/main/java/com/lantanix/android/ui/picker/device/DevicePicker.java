/*
 * Starts a file-pick flow and turns its result into a list of path strings. Below KitKat,
 * launchPicker opens the in-app PickerActivity; from KitKat on it opens the system
 * ACTION_GET_CONTENT chooser. Each launch path uses its own request code. The caller must forward
 * its onActivityResult arguments to getPickedFileFromActivityResult, which reads the request code
 * to decide how to interpret the result intent.
 */
package com.lantanix.android.ui.picker.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lantanix.android.R;
import com.lantanix.android.util.UriUtils;
import com.lantanix.android.util.Util;

import java.util.LinkedList;
import java.util.List;

public class DevicePicker {

	/**
	 * Extra key under which the Action enum reaches PickerActivity; enums are Serializable, so
	 * putExtra stores it that way.
	 */
	public static final String KEY_ACTION = "key_action";

	/**
	 * For picker, stage should be depends on your action
	 */
	public enum Action {
		UPLOAD, SEND
	}

    /**
     * getPickedFileFromActivityResult branches on these codes, so they must stay distinct from
     * each other and from other request codes the caller uses.
     */
    private static final int PICKER_INTERNAL_CALLED = 32;
    private static final int PICKER_KITKAT_INTENT_CALLED = 33;
    private static final int PICKER_INTENT_CALLED = 34;

    public static void launchPicker(Activity source, Action action) {
		// The action extra is attached only on this internal-picker path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(source, PickerActivity.class);
			intent.putExtra(KEY_ACTION, action);
			source.startActivityForResult(intent, PICKER_INTERNAL_CALLED);
		} else {
			launchExternalPicker(source);
		}
	}

	/**
	 * Same as the Activity overload, but starting from the Fragment routes the result to the
	 * fragment's own onActivityResult.
	 */
	public static void launchPicker(Fragment source, Action action) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(source.getActivity(), PickerActivity.class);
			intent.putExtra(KEY_ACTION, action);
			source.startActivityForResult(intent, PICKER_INTERNAL_CALLED);
		} else {
			launchExternalPicker(source);
		}
	}

	/**
	 * Show external picker to let user to pick from external file browser
     *
	 * @param source Activity
	 */
	public static void launchExternalPicker(Activity source) {
		String pickerTitle = source.getResources().getString(
				R.string.picker_title);
		// launchPicker only calls this on KitKat and later, so the pre-KitKat branch runs only
		// when a caller invokes it directly; that branch allows no multiple selection and uses
		// PICKER_INTENT_CALLED, so no persistable permission is taken later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			intent.setType("*/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			source.startActivityForResult(Intent.createChooser(intent, pickerTitle), PICKER_INTENT_CALLED);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// OPENABLE limits results to URIs that can be opened as streams; ALLOW_MULTIPLE means
			// the picks may come back in ClipData instead of getData.
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			source.startActivityForResult(Intent.createChooser(intent, pickerTitle), PICKER_KITKAT_INTENT_CALLED);
		}
	}

	/**
	 * Show external picker to let user to pick from external file browser
     *
	 * @param source Fragment
	 */
	public static void launchExternalPicker(Fragment source) {
		String pickerTitle = source.getResources().getString(
				R.string.picker_title);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			intent.setType("*/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			source.startActivityForResult(Intent.createChooser(intent, pickerTitle), PICKER_INTENT_CALLED);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			source.startActivityForResult(Intent.createChooser(intent, pickerTitle), PICKER_KITKAT_INTENT_CALLED);
		}
	}

    /**
     * This should be called on your onActivityResult method in order to get a file list
     */
    @SuppressLint("NewApi")
    public static List<String> getPickedFileFromActivityResult(final Context context,
                                                               int requestCode, int resultCode, Intent data) {
        // Returns null, not an empty list, when the result isn't OK, the intent is null, or no URI
        // can be found, so callers must check for null.
        List<String> result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Use internal picker
            if (requestCode == PICKER_INTERNAL_CALLED){
                // The internal picker already puts a path list in its result, so no URI handling
                // applies.
                result = PickerActivity.getFileListFromResultIntent(data);
                return result;
            }
            // Get uri(s) content from onActivityResult (return from external picker)
            final Uri singleUri = data.getData();
            List<Uri> pickedUris;
            // A single pick arrives in getData; a multiple pick leaves getData null and fills
            // ClipData.
            if (singleUri != null) {
                pickedUris = new LinkedList<Uri>();
                pickedUris.add(singleUri);
            } else {
                // getClipData exists only from API 16, so older devices with no single URI return
                // null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return result; // ClipData is supported from JellyBean
                ClipData clipData = data.getClipData();
                if (clipData == null) return result;
                pickedUris = Util.getUrisFromClipData(clipData);
                if (pickedUris == null) return result;
            }
            // Persist access to the Uri contents
            // So that we can read it after closing the external file picker
            if (requestCode == PICKER_KITKAT_INTENT_CALLED) {
                for (Uri eachUri : pickedUris) {
                    // Keeps only the read and write grant bits of the result flags, the ones
                    // takePersistableUriPermission accepts.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // A failure on one URI is ignored, so the loop still persists the others.
                    try {
                        context.getContentResolver().takePersistableUriPermission(eachUri, takeFlags);
                    } catch (Exception e) {
                    }
                }
            }
            // Convert Uri to physic absolute path
            result = new LinkedList<String>();
            for (Uri eachUri: pickedUris) {
                String filePath = null;
                try {
                    // If UriUtils throws or returns null, the URI string is added instead. The
                    // list thus keeps one entry per picked URI; for example, two picks where only
                    // the first resolves give a path followed by a URI string.
                    filePath = UriUtils.getFilePathFromUri(context,  eachUri);
                } catch (Exception e) {}
                if (filePath == null) result.add(eachUri.toString());
                else result.add(filePath);
            }
        }
        return result;
    }
}
