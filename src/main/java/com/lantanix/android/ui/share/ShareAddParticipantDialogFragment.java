/*
 * Dialog for inviting people to a share: the user enters recipient emails in a chips field, picks
 * a permission in a spinner whose last entry is a hidden hint, and may add a message.
 * onSetupDialog finds all views first and then wires the recipient field, the spinner and the
 * invite-button state, in that order, because setInviteButton reads the spinner's adapter. The
 * positive button runs validation and removes the user's own email. It aborts by throwing
 * IllegalArgumentException if any recipient already shares the folder, which skips dismiss().
 * Otherwise it hands the list, trimmed message and permission to
 * ShareComposerActivity.shareFolderOperation. Existing participant emails arrive through the
 * fragment arguments set by createDialog.
 */
package com.lantanix.android.ui.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEditTextView;
import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.ui.HTDialogFragment;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

        /**
         * Also serves as the click listener for its own positive and negative buttons.
         */
        public class ShareAddParticipantDialogFragment extends HTDialogFragment implements DialogInterface.OnClickListener {
            /**
             * Argument key for emails that already share the folder, compared against new
             * recipients on confirm.
             */
            private static final String PARTICIPANTS_KEY = "participants";
            private static final String RECIPIENT_EDIT_KEY = "recipientEditKey";

            private EditText mMessage;
            private RecipientEditTextView mRecipientsEditText;
            private PermissionAdapter mAdapter;
            private Spinner mPermissionsSpinner;

            /**
             * A null participant list is simply not stored, and getSharedParticipantsToRemove then
             * treats it as no existing participants.
             */
            public static ShareAddParticipantDialogFragment createDialog(ArrayList<String> participants) {
                ShareAddParticipantDialogFragment dialog = new ShareAddParticipantDialogFragment();
                Bundle arguments = new Bundle(1);
                if (participants != null) arguments.putStringArrayList(PARTICIPANTS_KEY, participants);
                dialog.setArguments(arguments);
                return dialog;
            }

             /**
              * Saves the chips field's state so restoreRecipientsEditText can bring the entered
              * recipients back after recreation.
              */
             @Override
            public void onSaveInstanceState(@NotNull final Bundle outState) {
                outState.putParcelable(RECIPIENT_EDIT_KEY, mRecipientsEditText.onSaveInstanceState());
                super.onSaveInstanceState(outState);
            }

            /**
             * Views are looked up before any init helper runs, since those helpers use
             * mRecipientsEditText, mPermissionsSpinner and sendToContainer.
             */
            @Override
            public void onSetupDialog(Dialog dialog, Bundle savedInstanceState) {
                View root = dialog.getLayoutInflater().inflate(R.layout.fragment_share_add_participant_dialog, null);

                setTitle(R.string.share_invite_dialog_title);
                setButton(DialogInterface.BUTTON_POSITIVE, R.string.share_invite_dialog_confirm, this);
                setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, this);
                setRecipientsEditText(root);
                sendToContainer = (ViewGroup)root.findViewById(R.id.send_to_container);
                mPermissionsSpinner = (Spinner) root.findViewById(R.id.edit_permissions);
                mPlusButton = (ImageView) root.findViewById(R.id.plus_button);
                mMessage = (EditText) root.findViewById(R.id.edit_message);

                mPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDropDownContactList();
                        AnalyticsManager.getInstance().trackEvent("share/addcontacts");
                    }
                });
                // Must run after setRecipientsEditText, which assigns the field that this
                // initializes and restores.
                initRecipientEditText(savedInstanceState);
                initPermissionsSpinner();
                setInviteButton();
                setView(root);
                // Resize mode lets the dialog shrink above the soft keyboard instead of being
                // covered by it.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            /**
             * The invite button stays disabled until the recipient text is non-empty and a real
             * permission (not the hint) is selected; the check is rerun after each text change and
             * each spinner selection.
             */
            private void setInviteButton() {
                mRecipientsEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        enableButton(DialogInterface.BUTTON_POSITIVE, enableInviteButton());
                    }
                });
                mPermissionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        enableButton(DialogInterface.BUTTON_POSITIVE, enableInviteButton());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Sets the initial state right away, so the button starts disabled while the
                // spinner still shows the hint.
                enableButton(DialogInterface.BUTTON_POSITIVE, enableInviteButton());
            }

            private Activity mActivity;

            /**
             * mActivity is kept only when the host is a ShareComposerActivity, and onClick later
             * casts it to that type.
             */
            @Override
            public void onAttach(Activity activity) {
                if (activity instanceof ShareComposerActivity){
                    mActivity = activity;
                }
                super.onAttach(activity);
            }

            private void setRecipientsEditText(View root) {
                mRecipientsEditText = (RecipientEditTextView) root.findViewById(R.id.send_to);
                // Keeps all chips visible when the field loses focus.
                mRecipientsEditText.setOnFocusListShrinkRecipients(false);
                mRecipientsEditText.setSingleLine();
            }

            private ImageView mPlusButton;
            private ViewGroup sendToContainer;

            /**
             * The adapter holds every permission name plus the hint as its last entry; its
             * getCount hides that last entry from the drop-down list.
             */
            private void initPermissionsSpinner() {
                mAdapter = new PermissionAdapter(getActivity());
                mAdapter.addPermissions(SRTShare.Permission.values());
                mAdapter.setHint(getString(R.string.share_invite_dialog_users_rights_hint));
                mPermissionsSpinner.setAdapter(mAdapter);
                // Position getCount() is the hidden hint entry: for example, with three
                // permissions the adapter stores four strings, getCount() returns 3, and selecting
                // position 3 shows the hint.
                mPermissionsSpinner.setSelection(mAdapter.getCount());
                // Closes the soft keyboard when the spinner is touched; returning false lets the
                // spinner still handle the touch and open.
                mPermissionsSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 0);

                        return false;
                    }
                });
            }

            /**
             * Tokenizer and default list are set before state is restored, so restored text is
             * parsed into chips the same way as typed text.
             */
            private void initRecipientEditText(Bundle savedInstanceState) {
                mRecipientsEditText.setTokenizer(new Rfc822Tokenizer());
                mRecipientsEditText.initDefaultList();
                // Marks the surrounding container as selected while the field has focus; the null
                // check covers focus changes before the container is assigned.
                mRecipientsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (ShareAddParticipantDialogFragment.this.sendToContainer != null) {
                            ShareAddParticipantDialogFragment.this.sendToContainer.setSelected(b);
                        }
                    }
                });
                restoreRecipientsEditText(savedInstanceState);
            }

            /**
             * Does nothing on first creation, when there is no saved bundle.
             */
            private void restoreRecipientsEditText(Bundle savedInstanceState) {
                if (savedInstanceState != null) {
                    mRecipientsEditText.onRestoreInstanceState(savedInstanceState.getParcelable(RECIPIENT_EDIT_KEY));
                }
            }
            
            /**
             * Every validation failure throws IllegalArgumentException; catching it returns before
             * dismiss(), as does the own-email-only case.
             */
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE:
                        try {
                            validateAllFields();
                            // Validation runs first, and its flushEmails call means the returned
                            // list includes any text not yet turned into a chip.
                            List<String> recipientList = mRecipientsEditText.getEmailList();
                            boolean ownEmailRemoved = removeOwnEmail(recipientList);
                            removeSharedParticipants(recipientList);
                            // The toast and return fire only when the user's own email was the
                            // only recipient; if others remain, the own email is dropped silently.
                            if (ownEmailRemoved && recipientList.size() == 0) {
                                Toast.makeText(getActivity(), R.string.share_own_email_error, Toast.LENGTH_LONG).show();
                                return;
                            }

                            ((ShareComposerActivity)mActivity).shareFolderOperation(recipientList, 
                                    mMessage.getText().toString().trim(), 
                                    getSelectedPermission());
                        } catch (IllegalArgumentException e) {
                            // lets not dismiss the dialog if arguments are invalid
                            return;
                        }
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        break;
                }
                // Reached after a successful share or the negative button.
                dismiss();
            }

            /**
             * Throws after showing the toast so onClick stops. The matching chips are removed in a
             * later Handler pass, leaving only new recipients when the user confirms again.
             */
            private void removeSharedParticipants(List<String> newParticipants) {
                final ArrayList<String> participantsToRemove = getSharedParticipantsToRemove(newParticipants);
                if (!participantsToRemove.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for(int i=0; i<participantsToRemove.size(); i++) {
                        sb.append(participantsToRemove.get(i));
                        if(i >= 0 && i < participantsToRemove.size() - 1) {
                            sb.append(", ");
                        }
                    }
                    
                    Toast.makeText(getActivity(), String.format(
                            getString(R.string.share_already_shared_error), sb.toString()), 
                            Toast.LENGTH_LONG).show();
                    
                    new Handler().post(new Runnable() {
                        public void run() {
                            for (String email : participantsToRemove) {
                                mRecipientsEditText.removeChip(email);
                            }
                        }
                    });

                    // Aborts the confirm flow; onClick catches this and skips dismissing the
                    // dialog.
                    throw new IllegalArgumentException();
                }
            }

            /**
             * Case-insensitive match of every new recipient against every stored participant,
             * returning the stored spelling so removeChip gets that form. A recipient entered
             * twice yields the same member twice.
             */
            @SuppressWarnings("unchecked")
            private ArrayList<String> getSharedParticipantsToRemove(List<String> newParticipants) 
            {
                final ArrayList<String> sharedMembers = getArguments().getStringArrayList(PARTICIPANTS_KEY);
                ArrayList<String> participantsToRemove = new ArrayList<String>();
                // the dialog may have been created without existing participants
                if (sharedMembers == null) {
                    return participantsToRemove;
                }

                for (String newParticipant : newParticipants) {
                    for (String shareMember : sharedMembers) {
                        if(newParticipant.equalsIgnoreCase(shareMember)) {
                            participantsToRemove.add(shareMember);
                        }
                    }
                }

                return participantsToRemove;
            }

            /**
             * Removes only the first case-insensitive match of the logged-in username and reports
             * whether anything was removed; it edits the caller's list in place.
             */
            private boolean removeOwnEmail(List<String> recipientList) {
                final String currentlyRegisteredEmail = Common.getLoggedInUsername(getActivity());
                int recipientCount = recipientList.size();

                for (int i=0; i<recipientCount; i++) {
                    if (recipientList.get(i).equalsIgnoreCase(currentlyRegisteredEmail)) {
                        recipientList.remove(i);
                        return true;
                    }
                }

                return false;
            }

            private void showDropDownContactList() {
                if (mRecipientsEditText != null) {
                    mRecipientsEditText.showContactList();
                }
            }

            /**
             * Flushes pending text into chips before reading the field. An empty field sets an
             * error on it and throws. A spinner still on the hint position shows a toast and
             * throws.
             */
            private void validateAllFields() throws IllegalArgumentException {
                mRecipientsEditText.flushEmails();
                String emails = mRecipientsEditText.getText().toString().trim();
                if ("".equals(emails)) {
                    mRecipientsEditText.setError(getString(R.string.empty_field_error));
                    throw new IllegalArgumentException();
                } else {
                    Util.validateEmailsStrings(mRecipientsEditText.getContext(), mRecipientsEditText, emails);
                    mRecipientsEditText.setError(null);
                }
                // Matches the hint position in initPermissionsSpinner, because
                // PermissionAdapter.getCount excludes the trailing hint entry.
                int hintID = mPermissionsSpinner.getAdapter().getCount();
                if (mPermissionsSpinner.getSelectedItemPosition() == hintID) {
                    Toast.makeText(getDialog().getContext(), R.string.empty_permission, Toast.LENGTH_LONG).show();
                    throw new IllegalArgumentException();
                }
            }

            /**
             * Same conditions as validateAllFields, but without side effects, so it can run on
             * every keystroke.
             */
            private boolean enableInviteButton() {
                String emails = mRecipientsEditText.getText().toString().trim();
                int hintID = mPermissionsSpinner.getAdapter().getCount();
                return !emails.isEmpty() && mPermissionsSpinner.getSelectedItemPosition() != hintID;
            }

            /**
             * Maps the selected name back to a permission by comparing it with each permission's
             * getName().
             */
            public SRTShare.Permission getSelectedPermission() {
                String selected = (String) mPermissionsSpinner.getSelectedItem();
                for (SRTShare.Permission permission : SRTShare.Permission.values()) {
                    if (permission.getName().equals(selected)) {
                        return permission;
                    }
                }
                // Reached when the selection matches no permission name, such as the hint entry;
                // onClick calls this only after validation rules out the hint.
                return null;
            }

            /**
             * Skips showing when a fragment with this tag is already in the manager, so repeated
             * calls do not stack duplicate dialogs.
             */
            @Override
            public void show(@NotNull FragmentManager fManager, String tag) {
                if (fManager.findFragmentByTag(tag) == null) {
                    super.show(fManager, tag);
                }
            }

            /**
             * Spinner adapter whose last stored string is a hint, hidden from the item count but
             * shown in the collapsed spinner when selected.
             */
            private class PermissionAdapter extends ArrayAdapter<String> {
                public PermissionAdapter(Context context) {
                    super(context, android.R.layout.simple_spinner_item);
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }

                /**
                 * For the hint position, the text is cleared and the hint string set as the
                 * TextView hint, so it shows in hint styling rather than as a value.
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    // getCount() is one less than the stored size, so this position is exactly the
                    // trailing hint entry.
                    if (position == getCount()) {
                        ((TextView) v.findViewById(android.R.id.text1)).setText("");
                        ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                    }

                    return v;
                }

                /**
                 * Hides the last stored string (the hint) from the drop-down; addPermissions and
                 * setHint must both have run so there is a hint to hide.
                 */
                @Override
                public int getCount() {
                    return super.getCount() - 1;
                }

                /**
                 * Adds names in the array's order; that order sets the spinner positions that
                 * getSelectedPermission maps back by name.
                 */
                public void addPermissions(SRTShare.Permission[] permissions) {
                    for (SRTShare.Permission permission : permissions) {
                        add(permission.getName());
                    }
                }

                /**
                 * Must be called after addPermissions so the hint ends up as the last entry that
                 * getCount hides.
                 */
                public void setHint(String hint) {
                    mAdapter.add(hint);
                }
            }
        }
