/*
 * Password control in the send composer: a switch plus edit and copy-to-clipboard buttons that are
 * shown only while a password is set. Turning the switch on opens EditPasswordDialog when there is
 * no password yet, and turning it off clears the password. The password is stored in the
 * activity's SendOperationData, followed by notifyDataChanged. onValidateRequest enforces policy:
 * if a password is forced, or recommended and not skipped, but none is set, it opens the editor
 * and throws PolicyException.
 */
package com.lantanix.android.ui.send;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lantanix.android.R;
import com.lantanix.android.policies.PolicyErrorCode;
import com.lantanix.android.policies.PolicyException;

public class ControlPasswordFragment extends SendControlFragment {

    private Button mEditPasswordButton;

    private Button mCopyToClipboardButton;

    public ControlPasswordFragment() {
        super(new PasswordControlStateProvider(), R.layout.fragment_send_composer_control_password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mEditPasswordButton = (Button) rootView.findViewById(R.id.edit_password_btn);
        mCopyToClipboardButton = (Button) rootView.findViewById(R.id.copy_to_clipboard);

        return rootView;
    }

    @Override
    protected void updateViews(SendOperationData sendOperationData) {
        boolean isControlEnabled = stateProvider.isEnabled(sendOperationData);

        mToggleButton.setChecked(isControlEnabled);

        // Once a recommended password has been skipped, the switch is disabled.
        // applyPolicySettings re-enables it under a forced or recommended policy, so the final
        // state depends on which of the two runs last.
        if (stateProvider.isRecommendedByPolicy() && sendOperationData.isPasswordSkipped()) {
            mToggleButton.setEnabled(false);
        }

        if (isControlEnabled) {
            mEditPasswordButton.setVisibility(View.VISIBLE);
            mCopyToClipboardButton.setVisibility(View.VISIBLE);
        }
        else {
            mEditPasswordButton.setVisibility(View.GONE);
            mCopyToClipboardButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void applyPolicySettings() {
        super.applyPolicySettings();

        if (stateProvider.isForcedByPolicy() || stateProvider.isRecommendedByPolicy()) {
            mToggleButton.setEnabled(true);
        }
    }

    @Override
    protected void setViewListeners() {

        CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // An existing password is kept as is when the switch is turned on; the editor
                    // opens only if none is set.
                    if (getPassword() == null) {
                        openPasswordEditDialog(false);
                    }
                } else {
                    // reset password if switch is turned off
                    clearPassword();
                }
            }
        };

        setListenerForSwitch(switchListener);

        mEditPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edit button always opens the editor in non-recommended mode.
                openPasswordEditDialog(false);
            }
        });

        mCopyToClipboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyPasswordToClipboard();
            }
        });
    }

    /**
     * Copies the password to clipboard and displays the Toast
     */
    private void copyPasswordToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is "password" and the clip text is the stored password.
        ClipData clip = ClipData.newPlainText("password", getPassword());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.password_copied_to_clipboard, Toast.LENGTH_LONG).show();
    }

    private void setPassword(String password) {
        // A blank or whitespace-only string becomes null, meaning no password, so "   " becomes
        // null. Other strings are stored untrimmed, so " a " is kept as is.
        password = password != null && password.trim().equals("") ? null : password;

        ISendOperationDataProvider provider = null;
        if (getActivity() instanceof ISendOperationDataProvider) {
            provider = (ISendOperationDataProvider) getActivity();
        }

        if (provider != null) {
            SendOperationData sendOperationData = provider.getSendOperationData();
            if (sendOperationData != null) {
                sendOperationData.setPassword(password);
            }
            // Listeners are notified even when the activity has no send data.
            provider.notifyDataChanged();
        }
    }

    private String getPassword() {
        SendOperationData sendOperationData = getSendOperationData();
        return sendOperationData != null ? sendOperationData.getPassword() : null;
    }

    private void clearPassword() {
        // setting password to null means there is no password
        setPassword(null);
    }

    private void openPasswordEditDialog(boolean isRecommended) {
        String currentPassword = getPassword();
        // The dialog is added to the fragment manager under this class's name as its tag.
        EditPasswordDialog.createDialog(currentPassword, isRecommended)
                .show(getFragmentManager(), ControlPasswordFragment.class.getName());
    }

    @Override
    public void onValidateRequest(SendOperationData sendOperationData) throws IllegalArgumentException {
        // The superclass checks run first, and an exception from them stops these policy checks.
        super.onValidateRequest(sendOperationData);

        IControlStateProvider stateProvider = getStateProvider();
        boolean isForced = stateProvider.isForcedByPolicy();
        boolean isEnabled = stateProvider.isEnabled(sendOperationData);

        // A forced password that is missing opens the editor in normal mode and fails validation.
        if (isForced && !isEnabled) {
            openPasswordEditDialog(false);
            throw new PolicyException(PolicyErrorCode.POLICY_MISSING_PASSWORD);
        }

        boolean isRecommendedByPolicy = stateProvider.isRecommendedByPolicy();

        // A missing recommended password also fails validation and opens the editor in recommended
        // mode, unless the user has chosen to skip it.
        if (isRecommendedByPolicy && !isEnabled && !sendOperationData.isPasswordSkipped()) {
            // password is recommended by policy
            openPasswordEditDialog(true);
            throw new PolicyException(PolicyErrorCode.POLICY_MISSING_PASSWORD);
        }

    }
}
