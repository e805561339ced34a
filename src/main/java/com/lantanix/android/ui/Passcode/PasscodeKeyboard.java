package com.lantanix.android.ui.Passcode;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * On-screen digit keyboard of the passcode screen. It types one digit into the registered field
 * and moves focus to the next one; delete clears the field, or the previous one when it is empty.
 */
public class PasscodeKeyboard implements KeyboardView.OnKeyboardActionListener {

    private final Activity activity;
    private EditText editText;
    private TextView msgView;

    public PasscodeKeyboard(Activity activity, KeyboardView keyboardView, int keyboardXmlId) {
        this.activity = activity;
        keyboardView.setKeyboard(new Keyboard(activity, keyboardXmlId));
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void setMsgView(TextView msgView) {
        this.msgView = msgView;
    }

    public void registerEditText(EditText editText) {
        this.editText = editText;
        // Keeps the system keyboard hidden; digits come from this keyboard only.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The error message from the last attempt goes away once typing starts again.
        msgView.setVisibility(View.INVISIBLE);
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Moving focus registers the previous field, so that one is cleared.
            if (editText.length() == 0) {
                moveFocus(View.FOCUS_BACKWARD);
            }
            editText.setText("");
        } else {
            editText.setText(String.valueOf((char) primaryCode));
            moveFocus(View.FOCUS_FORWARD);
        }
    }

    private void moveFocus(int direction) {
        View next = editText.focusSearch(direction);
        if (next instanceof EditText) {
            next.requestFocus();
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
