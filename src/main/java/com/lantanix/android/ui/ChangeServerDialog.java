/*
 * Lets the user view and change the stored API server URL, and export the log file. The dialog is
 * built in onSetupDialog, with the field prefilled from the current setting. The three dialog
 * buttons come back through onClick(DialogInterface, int), which writes the new setting and then
 * closes the dialog.
 */
package com.lantanix.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.util.Log;

import java.io.File;

public class ChangeServerDialog extends HTDialogFragment implements DialogInterface.OnClickListener {

    private EditText editText;
	private Button logButton;

    public ChangeServerDialog() {
    }

    @Override
    public void onSetupDialog(Dialog dialog, Bundle bundle) {
        setTitle(R.string.prefs_server_url);
        setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, this);
        setButton(DialogInterface.BUTTON_NEUTRAL, R.string.production, this);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_set_server, null);
        editText = (EditText) view.findViewById(R.id.editText);
        String sCurrent = Common.getAPIServerURL(getActivity());
        editText.setText(sCurrent);
        logButton = (Button) view.findViewById(R.id.export_log);
        // The log button uses this fragment as its listener, so its clicks arrive in onClick(View)
        // below.
        logButton.setOnClickListener(this);
        setView(view);
        // Asks for the soft keyboard to open with the dialog so the URL can be edited straight
        // away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// Each branch falls through to dismiss(), so every button closes the dialog; Cancel saves
    	// nothing.
    	switch (which) {
    	    case DialogInterface.BUTTON_NEGATIVE:
    	    	break;
    	    case DialogInterface.BUTTON_POSITIVE:
		        String sValue = editText.getText().toString();
		        Common.setAPIServerURL(getActivity(), sValue);
		        break;
    	    case DialogInterface.BUTTON_NEUTRAL:
                Common.setAPIServerURL(getActivity(), getActivity().getString(R.string.api_url));
                break;
    	}
    	dismiss();
    }

	@Override
	public void onClick(View v) {
		if (v == logButton) {
			File outputDir = Log.exportLogfile();
			// A null result means nothing was exported, and then no toast is shown.
			if (outputDir != null) {
				Toast.makeText(getActivity(), "log file exported to " + outputDir.getAbsolutePath() + ".", Toast.LENGTH_LONG).show();
			}
		} else {
			// Clicks from any view other than the log button go to the base fragment's handler.
			super.onClick(v);
		}
	}
}
