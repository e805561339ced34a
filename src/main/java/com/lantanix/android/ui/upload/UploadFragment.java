/*
 * Inflates the upload screen, wires its one picker button, and forwards taps on it to the host
 * activity's startFilePicker. The host is captured in onAttach, which runs before onCreateView, so
 * the click handler can reach it.
 */
package com.lantanix.android.ui.upload;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lantanix.android.R;

import org.jetbrains.annotations.Nullable;

public class UploadFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only when the host is an UploadActivity; for any other host it stays null.
     */
    private UploadActivity activity;
    private Button uploadPickerButton;

    @Override
    public void onAttach(Activity activity) {
        if (null != activity) {
            if (activity instanceof UploadActivity)
                this.activity = (UploadActivity)activity;
        }
        super.onAttach(activity);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.upload_fragment_layout, container, false);

        findViews(rootView);
        // Must follow findViews, because it registers on the button that findViews looks up.
        attachListeners();

        return rootView;
    }

    private void findViews(View rootView) {
        uploadPickerButton = (Button) rootView.findViewById(R.id.upload_picker_button);
    }

    private void attachListeners() {
        uploadPickerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        activity.startFilePicker();
    }
}
