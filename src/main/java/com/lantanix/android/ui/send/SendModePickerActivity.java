/*
 * Lets the user choose between sending from the device and sending from the workspace, and returns
 * the choice to the calling activity. Each of the two buttons finishes with RESULT_OK and the
 * chosen SendMode stored in an extra. The Up button finishes with RESULT_CANCELED and no data.
 * Callers read the result with getResultSendMode, which uses the same private extra key.
 */
package com.lantanix.android.ui.send;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lantanix.android.R;
import com.lantanix.android.ui.HTActivity;

public class SendModePickerActivity extends HTActivity {

    /**
     * Shared by the click listener that writes the result and by getResultSendMode, which reads
     * it.
     */
    private static final String EXTRA_SEND_MODE = "send_mode";

    /**
	 * Activity inner workflow begins here
	 *
	 * @param savedInstanceState
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_mode_picker);

        // Initiate all GUI components and Action Bar
        initViews();
        initActionBar();
	}

    private void initViews() {
        Button button = (Button) findViewById(R.id.button_choose_from_device);
        button.setOnClickListener(new SendModeButtonOnClickListener(SendComposerActivity.SendMode.FromDevice));

        button = (Button) findViewById(R.id.button_choose_from_workspace);
        button.setOnClickListener(new SendModeButtonOnClickListener(SendComposerActivity.SendMode.FromWorkspace));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Action bar functions
    ///////////////////////////////////////////////////////////////////////////
    private void initActionBar() {
        // Disable the Up navigation button
        enableUpButton(false);

        // Set a custom title in the action bar
        updateActionBarTitle(getString(R.string.send_composer_action_bar_title));
    }

    @Override
    public void onUpButtonPressed() {
        // Cancelling sets no data intent, so only a RESULT_OK result carries a mode.
        setResult(RESULT_CANCELED);
        finish();
    }

    private class SendModeButtonOnClickListener implements View.OnClickListener {

        private SendComposerActivity.SendMode mSendMode;

        public SendModeButtonOnClickListener(SendComposerActivity.SendMode sendMode) {
            mSendMode = sendMode;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SEND_MODE, mSendMode);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public static SendComposerActivity.SendMode getResultSendMode(Intent intent) {
        // Returns null when the intent has no such extra.
        return (SendComposerActivity.SendMode) intent.getSerializableExtra(EXTRA_SEND_MODE);
    }
}
