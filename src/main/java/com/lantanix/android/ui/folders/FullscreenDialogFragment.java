/*
 * Declares a DialogFragment subclass that adds no behavior of its own.
 */
package com.lantanix.android.ui.folders;

import android.app.DialogFragment;

public class FullscreenDialogFragment extends DialogFragment {
}
