/*
 * Shows a dialog for adding or editing the password of a send operation and writes the result into
 * the hosting activity's SendOperationData. createDialog stores an optional starting password and
 * a recommended flag in the arguments, and onSetupDialog reads them to choose edit mode, the
 * negative button label and whether the info view shows. A text watcher enables the positive
 * button only while the text is a valid password. The positive button or the keyboard Done action
 * stores the entered text, while the negative button and cancelling clear the password when no
 * starting password was given. Typed text and the show-password checkbox survive recreation
 * through the saved instance state.
 */
package com.lantanix.android.ui.send;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.ui.HTDialogFragment;

import org.jetbrains.annotations.NotNull;

public class EditPasswordDialog extends HTDialogFragment implements DialogInterface.OnClickListener
{
	private static final String ARG_PASSWORD = "password";
	private static final String ARG_SHOW_PASSWORD = "show_password";
	private static final String ARG_PASSWORD_RECOMMENDED = "password_recommended";

	private EditText mPasswordEditText;
	private CheckBox mShowPasswordCheckBox;
	/**
	 * True only when the arguments hold a password key, that is when createDialog got a non-null
	 * password; cancelling then keeps the existing password instead of clearing it.
	 */
	private boolean mIsInEditMode;
	
	/**
	 * Selection saved just before the input type changes and set back right after, so toggling the
	 * checkbox keeps the caret where the user left it.
	 */
	private int mPasswordSelectionStart;
	private int mPasswordSelectionEnd;

	/**
	 * Password length bounds, both inclusive: 6 and 12 characters pass, 5 and 13 fail.
	 */
	private static final int PASSWORD_MIN = 6;
	private static final int PASSWORD_MAX = 12;

	public static EditPasswordDialog createDialog()
	{
		// Add mode: no starting password, and the negative button reads Cancel.
		return createDialog(null, false);
	}

	public static EditPasswordDialog createDialog(String password, boolean passwordRecommended)
	{
		EditPasswordDialog dialog = new EditPasswordDialog();
		Bundle arguments = new Bundle(1);
		// Leaving the key out for null is what makes initIsInEditMode report add mode.
		if (password != null)
		{
			arguments.putString(ARG_PASSWORD, password);
		}
		arguments.putBoolean(ARG_PASSWORD_RECOMMENDED, passwordRecommended);

		dialog.setArguments(arguments);
		return dialog;
	}


	@Override public void onSetupDialog(Dialog dialog, Bundle savedInstanceState)
	{
		// Must run before any button callback, since onClick and onCancel read mIsInEditMode.
		initIsInEditMode();

		setTitle(R.string.add_password);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.set_password, this);
		boolean setupDialogWithPasswordRecommendedLook = getArguments().getBoolean(ARG_PASSWORD_RECOMMENDED, false);
		if (setupDialogWithPasswordRecommendedLook)
		{
			setButton(DialogInterface.BUTTON_NEGATIVE, R.string.no_thanks, this);
		}
		else
		{
			setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, this);
		}

		disableButtonWhenOffline(DialogInterface.BUTTON_POSITIVE);

		LayoutInflater inflater = dialog.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_edit_password, null);
		mPasswordEditText = (EditText) dialogView.findViewById(R.id.edit_password);
		setInitialPasswordIfAvailable(mPasswordEditText);
		mPasswordEditText.selectAll();
		mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// An invalid password is still reported as handled, so Done leaves the dialog
					// open and saves nothing.
					if (isPasswordValid(mPasswordEditText.getText().toString()))
					{
						onPasswordSet(getPasswordFromEditField());
						dismiss();
					}
					handled = true;
				}
				return handled;
			}
		});
		mPasswordEditText.addTextChangedListener(new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override public void afterTextChanged(Editable s)
			{
				enableButton(DialogInterface.BUTTON_POSITIVE, isPasswordValid(s.toString()));
			}
		});

		// Sets the starting state of the positive button, since the watcher only fires on later
		// edits; an empty field starts disabled.
		enableButton(DialogInterface.BUTTON_POSITIVE,
			isPasswordValid(mPasswordEditText.getText().toString()));

		View passwordInfo = dialogView.findViewById(R.id.password_info);
		passwordInfo.setVisibility(setupDialogWithPasswordRecommendedLook ? View.VISIBLE : View.GONE);
		mShowPasswordCheckBox = (CheckBox) dialogView.findViewById(R.id.show_password);
		mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				savePasswordFieldSelection();
				if (isChecked)
				{
					mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else
				{
					mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				restorePasswordFieldSelection();
			}
		});

		setView(dialogView);

		// Runs after the argument password was set, so after recreation the saved text and
		// checkbox state replace it; setChecked fires the checkbox listener when the state
		// changes.
		restoreSavedInstanceState(savedInstanceState);

		Window window = dialog.getWindow();
		// Opens the soft keyboard together with the dialog.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}


	private void initIsInEditMode()
	{
		Bundle args = getArguments();
		mIsInEditMode = args.containsKey(ARG_PASSWORD);
	}


	private boolean isPasswordValid(String password)
	{
		// Whitespace anywhere also fails: "secret1" passes, while "abc 1234" fails despite its 8
		// characters.
		return password.length() >= PASSWORD_MIN && password.length() <= PASSWORD_MAX &&
			   !password.matches(".*\\s+.*");
	}


	private void savePasswordFieldSelection()
	{
		mPasswordSelectionStart = mPasswordEditText.getSelectionStart();
		mPasswordSelectionEnd = mPasswordEditText.getSelectionEnd();
	}


	private void restorePasswordFieldSelection()
	{
		mPasswordEditText.setSelection(mPasswordSelectionStart, mPasswordSelectionEnd);
	}


	private void setInitialPasswordIfAvailable(EditText editText)
	{
		Bundle args = getArguments();
		if (args.containsKey(ARG_PASSWORD))
		{
			editText.setText(args.getString(ARG_PASSWORD));
		}
	}


	private void restoreSavedInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mPasswordEditText.setText(savedInstanceState.getString(ARG_PASSWORD));
			mShowPasswordCheckBox.setChecked(savedInstanceState.getBoolean(ARG_SHOW_PASSWORD, false));
		}
	}


	@Override public void onSaveInstanceState(@NotNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(ARG_PASSWORD, mPasswordEditText.getText().toString());
		outState.putBoolean(ARG_SHOW_PASSWORD, mShowPasswordCheckBox.isChecked());
	}


	@Override public void onClick(DialogInterface dialogInterface, int whichButton)
	{
        switch (whichButton)
        {
            case DialogInterface.BUTTON_POSITIVE:
                {
                    onPasswordSet(getPasswordFromEditField());
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                {
                    if (!mIsInEditMode)
                    {
                        // No password was given initially, so cancelling clears the password.
                        onPasswordSet(null);
                    }
                    // With the recommended look the negative button reads No thanks, and pressing
                    // it also records that the user skipped the password.
                    if (getArguments().getBoolean(ARG_PASSWORD_RECOMMENDED, false))
                    {
                        onPasswordSkipped();
                    }
                }
                break;
        }
        // Every button path closes the dialog after updating the data.
        dismiss();
	}


	private String getPasswordFromEditField()
	{
		String password = mPasswordEditText.getText().toString();
		// An empty field becomes null, the same value that clears the password.
		if (password.equals(""))
		{
			password = null;
		}
		return password;
	}


	private void onPasswordSet(String password)
	{
		// Does nothing unless the hosting activity provides the send data; listeners are notified
		// even when that data is null.
		if (getActivity() instanceof ISendOperationDataProvider)
		{
			ISendOperationDataProvider dataProvider = (ISendOperationDataProvider)getActivity();
			SendOperationData sendOperationData = dataProvider.getSendOperationData();
			if (sendOperationData != null)
			{
				sendOperationData.setPassword(password);
			}

			dataProvider.notifyDataChanged();
		}
	}


	private void onPasswordSkipped()
	{
		if (getActivity() instanceof ISendOperationDataProvider)
		{
			ISendOperationDataProvider dataProvider = (ISendOperationDataProvider)getActivity();
			SendOperationData sendOperationData = dataProvider.getSendOperationData();
			if (sendOperationData != null)
			{
				sendOperationData.setPasswordSkipped(true);
			}
			
			dataProvider.notifyDataChanged();
		}
	}


	private SendOperationData getSendOperationData()
	{
		return getActivity() instanceof ISendOperationDataProvider ?
			((ISendOperationDataProvider)getActivity()).getSendOperationData() : null;
	}


	@Override public void onCancel(DialogInterface dialog)
	{
		// Cancelling clears the password only in add mode and, unlike the negative button, never
		// marks it skipped.
		if (!mIsInEditMode)
		{
			// No password was given initially.
			// Same behavior as onClick() -> case BUTTON_NEGATIVE
			onPasswordSet(null);
		}

		super.onCancel(dialog);
	}


	@Override public void show(FragmentManager fManager, String tag)
	{
		// If this dialog (or another with the same tag) is already showing, then don't allow it to
		// be opened.
		if (fManager.findFragmentByTag(tag) == null)
		{
			super.show(fManager, tag);
		}
	}
}
