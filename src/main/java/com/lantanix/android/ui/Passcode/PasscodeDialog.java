/*
 * Shows a full-screen passcode screen with four entry fields and an on-screen keyboard, in a
 * behaviour chosen from the intent's "mode" extra. In on/off mode it either removes the stored
 * passcode once it is entered correctly, or sets a new one once it is typed twice the same way.
 * Every other mode checks the entry against the stored passcode and counts failures against a
 * policy limit. One text watcher on all four fields acts once their combined text reaches the
 * passcode length, and a delayed PauseRunnable then updates the title and clears the fields for
 * the next try. Every exit goes through finish(boolean), which plays a fade-out and ends the
 * activity only when that animation completes.
 */
package com.lantanix.android.ui.Passcode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicyPinMaxAttempts;
import com.lantanix.android.util.PasscodeTimer;

public class PasscodeDialog extends Activity implements View.OnFocusChangeListener {

	/**
	 * Used both as the delay before the fields are cleared after a full entry and as the vibration
	 * length in milliseconds.
	 */
	private static final int CLEAN_PAUSE_TIME=200;
	/**
	 * Divisor applied to the policy maximum to get the failure count at which the
	 * remaining-attempts message starts.
	 */
	private static final int HALF_MAX_ATTEMPTS = 2;
	private static final String EMPTY_STRING = "";
	
	/**
	 * Values for the FLAG_MODE extra; any value other than FLAG_ON_OFF is handled as a check, and
	 * a missing extra defaults to FLAG_CHECK.
	 */
	public static final int FLAG_ON_OFF= 101;
	public static final int FLAG_START = 100;
	public static final int FLAG_CHECK = 102;
	public static final String FLAG_MODE = "mode";
	
	private Handler handler=new Handler();
	
	private EditText passcodeEdit0,passcodeEdit1,passcodeEdit2,passcodeEdit3;
	/**
	 * firstPass holds the first full entry; in on/off mode it stays set between the two entries of
	 * a new passcode, and showing an error resets both fields to null so the next entry starts
	 * over.
	 */
	private String firstPass,secondaryPass;

	private TextView passcodeTitle,passcodeMsg;
	private KeyboardView keyboardView;
	
	private LinearLayout inputContainer;

	private PasscodeKeyboard passcodeKeyboard;
	/**
	 * Set once the fade-out starts, so a later finish call does not start a second fade-out and
	 * quit.
	 */
	private boolean lockButtons;
	private final PauseRunnable pause = new PauseRunnable();
	private int mode;
	/**
	 * Stored passcode, read when a watcher is constructed in onCreate.
	 */
	private String currentPasscode;
	
	
	@Override
	public void onBackPressed() {
		
		// In check mode back is ignored, so the screen can only be left by a correct entry or by
		// running out of attempts.
		if(mode==FLAG_ON_OFF || mode==FLAG_START){
			setResult(Activity.RESULT_CANCELED);
			finish(false);
		}
	}

	/**
	 * Overloads rather than overrides finish(). Passing true records the stop time in
	 * PasscodeTimer, even when a fade-out is already running. The activity ends later, in the
	 * fade-out's end listener.
	 */
	public void finish(boolean stopTime) {
		if(stopTime){
		PasscodeTimer.getInstance().setStopTime();
		}
		if(!lockButtons)
			animateViews(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (!Common.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.dialog_passcode);

		// Must run before the switch, since it reads mode and the watcher constructors use the
		// views it looks up.
		initViews();

		switch (mode) {
		
		case FLAG_ON_OFF:
			
			registerTextWatcher(new OnOffPasscodeTextWatcher());
			logStartMode();
			break;
			
		// FLAG_START and FLAG_CHECK both take this branch.
		default:
			
			registerTextWatcher(new CheckPasscodeTextWatcher());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replays the fade-in on every resume, not only the first.
		animateViews(false);
	}

	/**
	 * Calls Activity.finish directly, bypassing the animated finish(boolean) overload.
	 */
	private void quit() {
		super.finish();
	}

	private void initViews() {
		mode = getIntent().getIntExtra(FLAG_MODE, FLAG_CHECK);
		passcodeEdit0 = (EditText) findViewById(R.id.passcode_edit_0);
		passcodeEdit0.setOnFocusChangeListener(this);
		
		passcodeEdit1 = (EditText) findViewById(R.id.passcode_edit_1);
		passcodeEdit1.setOnFocusChangeListener(this);
		
		passcodeEdit2 = (EditText) findViewById(R.id.passcode_edit_2);
		passcodeEdit2.setOnFocusChangeListener(this);
		
		passcodeEdit3 = (EditText) findViewById(R.id.passcode_edit_3);
		passcodeEdit3.setOnFocusChangeListener(this);
		keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		passcodeTitle =  (TextView) findViewById(R.id.passcode_title_label);
		passcodeMsg=(TextView) findViewById(R.id.passcode_message_label);
		inputContainer=(LinearLayout) findViewById(R.id.input_container);
		passcodeKeyboard = new PasscodeKeyboard(this, keyboardView, R.xml.keys);
		passcodeKeyboard.setMsgView(passcodeMsg);
	}

	/**
	 * end=false fades the views in. end=true fades them out, and the listener on the bottom
	 * animation hides the views and ends the activity when it completes.
	 */
	private void animateViews(boolean end) {
		Animation top, bottom;
		if (!end) {
			top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.passcode_fade_in_top);
			bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.passcode_fade_in_bottom);
		} else {
			lockButtons = true;
			top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.passcode_fade_out_top);
			bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.passcode_fade_out_bottom);
			setEndAnimationListener(bottom);
		}
		inputContainer.startAnimation(top);
		keyboardView.startAnimation(bottom);

	}

	private void setEndAnimationListener(Animation animation) {
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hideViews();
				quit();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void hideViews() {
		inputContainer.setVisibility(View.GONE);
		keyboardView.setVisibility(View.GONE);
	}

	private void logStartMode() {
		// A stored passcode means this on/off session will turn it off, so that event is logged.
		if(Common.isSetPasscode(this)){
			AnalyticsManager.getInstance().trackEvent("passcode/off");	
		}else{
		AnalyticsManager.getInstance().trackEvent("passcode/on");
		}
	}

	/**
	 * One watcher instance serves all four fields, so a change in any of them triggers an
	 * evaluation of the whole entry.
	 */
	private void registerTextWatcher(TextWatcher watcher) {
		passcodeEdit0.addTextChangedListener(watcher);
		passcodeEdit1.addTextChangedListener(watcher);
		passcodeEdit2.addTextChangedListener(watcher);
		passcodeEdit3.addTextChangedListener(watcher);
	}

	/**
	 * Counts characters across all four fields combined, not non-empty fields.
	 */
	private int countFilledFields() {
		return getPasscodeFromFields().length();
	}

	private String getPasscodeFromFields() {
		String passCode = passcodeEdit0.getText().toString();
		passCode += passcodeEdit1.getText().toString();
		passCode += passcodeEdit2.getText().toString();
		passCode += passcodeEdit3.getText().toString();
		return passCode;
	}

	/**
	 * Each setText fires the watcher, but the combined length then falls below the passcode
	 * length, so no evaluation runs.
	 */
	protected void clearFields() {
		passcodeEdit3.setText(EMPTY_STRING);
		passcodeEdit2.setText(EMPTY_STRING);
		passcodeEdit1.setText(EMPTY_STRING);
		passcodeEdit0.setText(EMPTY_STRING);
		// Posted so it runs after the current event. Clearing focus first makes requestFocus
		// produce a focus change, so onFocusChange hands field 0 to the keyboard again.
		passcodeEdit0.post(new Runnable() {

			@Override
			public void run() {
				passcodeEdit0.clearFocus();
				passcodeEdit0.requestFocus();
			}
		});
	}
	
	private void clearUsername(){
		SharedPreferences pref=Common.getSharedPreferences(this);
		final SharedPreferences.Editor edit = pref.edit();
		edit.remove("PREF_LAST_USERNAME");
		edit.commit(); 
		
	}

	private abstract class PasscodeTextWatcher implements TextWatcher {

		/**
		 * Runs in onCreate after initViews, so currentPasscode is set before any text changes.
		 */
		protected PasscodeTextWatcher() {
			
			currentPasscode = Common.getPasscode(PasscodeDialog.this);
		}

		protected void showInvalid() {
			vibrate();
			shakeViews();
			firstPass = null;
			secondaryPass = null;
		}
		
		/**
		 * Unlike showInvalid, this also sets the message text and makes the message label visible.
		 */
		protected void showInvalidWithMsg(String msg) {
			vibrate();
			shakeViews();
			passcodeMsg.setText(msg);
			firstPass = null;
			secondaryPass = null;
			
			passcodeMsg.setVisibility(View.VISIBLE);
		}

		protected void shakeViews() {
			Animation anim = AnimationUtils.loadAnimation(PasscodeDialog.this,
					R.anim.shake);
			passcodeEdit0.startAnimation(anim);
			passcodeEdit1.startAnimation(anim);
			passcodeEdit2.startAnimation(anim);
			passcodeEdit3.startAnimation(anim);
			keyboardView.startAnimation(anim);
			passcodeTitle.startAnimation(anim);
		
		}

		protected void vibrate() {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(CLEAN_PAUSE_TIME);
		}

		/**
		 * True only for a non-null passcode of exactly the full length, so the empty string stored
		 * on removal counts as no passcode.
		 */
		protected boolean hasPasscode() {
			return currentPasscode != null && currentPasscode.length()== Common.Passcode.PASSCODE_MAX_LENGTH;
		}
	}

	/**
	 * With no passcode stored, typing 1234 sets the title to the re-enter prompt and clears the
	 * fields. Typing 1234 again saves it and returns RESULT_OK, while typing 1235 shows an error
	 * and restores the set-passcode title.
	 */
	private class OnOffPasscodeTextWatcher extends PasscodeTextWatcher {
		public OnOffPasscodeTextWatcher() {
			super();
			
			if (hasPasscode()) {
				passcodeTitle.setText(R.string.passcode_enter_label);
			} else {
				passcodeTitle.setText(R.string.passcode_settings_set_passcode);
				
			}	
			passcodeMsg.setText(R.string.passcode_settings_fail_passcode);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (countFilledFields() == Common.Passcode.PASSCODE_MAX_LENGTH) {
				if (firstPass == null) {
					firstPass = getPasscodeFromFields();
					if (hasPasscode()) {
						if (firstPass.equals(currentPasscode)) {
							
							Common.setPasscode(PasscodeDialog.this, EMPTY_STRING);
							setResult(Activity.RESULT_OK);
							finish(true);
							return;
							
						} 
						// A wrong entry clears firstPass through showInvalidWithMsg, so the next
						// try is again compared with the stored passcode.
						showInvalidWithMsg(getString(R.string.passcode_settings_fail_passcode));
					} else {
						pause.setTitle(getString(R.string.passcode_settings_reenter_passcode));
					}
				} else {
					secondaryPass = getPasscodeFromFields();

					if (firstPass.equals(secondaryPass)) {
						
						Common.setPasscode(PasscodeDialog.this, firstPass);
						AnalyticsManager.getInstance().trackEvent("passcode/setup");	
						setResult(Activity.RESULT_OK);
						finish(true);
						return;
						
					} else {
						pause.setTitle(getString(R.string.passcode_settings_set_passcode));
						showInvalidWithMsg(getString(R.string.passcode_settings_fail_passcode));
					}
				}
				
				// Reached for every outcome that did not finish, and clears the fields after the
				// short pause.
				handler.postDelayed(pause, CLEAN_PAUSE_TIME);
			}
		}
	}

	private class CheckPasscodeTextWatcher extends PasscodeTextWatcher {
		public CheckPasscodeTextWatcher() {
			super();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (countFilledFields() == Common.Passcode.PASSCODE_MAX_LENGTH) {
				firstPass = getPasscodeFromFields();
				// A correct entry finishes without posting a clear.
				if (currentPasscode.equals(firstPass)) {

					Common.resetPasscodeFails(PasscodeDialog.this);
					setResult(Activity.RESULT_OK);
					finish(true);
				}
				else {
									
					// Returns a failure count, which is compared below with the policy maximum.
					int numberOfAttempts = Common.incrementFail(PasscodeDialog.this);
					
					int maxAttempts = getPinMaxAttempts();
					
					// Integer division. With a maximum of 10, the fifth failure onward shows the
					// remaining count (5 at first), and the tenth returns result code KILL_APP. With a
					// maximum of 5, the count shows from the second failure.
					if(numberOfAttempts>=maxAttempts){
						
						// The pause posted below still clears the fields while the fade-out runs.
						setResult(Common.Passcode.KILL_APP);
						finish(true);
					
					}else if(numberOfAttempts >= maxAttempts / HALF_MAX_ATTEMPTS){
						
						// show remaining attempts to the user
						showInvalidWithMsg(String.format(getString(R.string.passcode_remaining_attempts_format), 
								maxAttempts 
								- numberOfAttempts));
					}else{
						
					showInvalidWithMsg(getString(R.string.passcode_settings_fail_passcode));
					}
					
					handler.postDelayed(pause, CLEAN_PAUSE_TIME);
				}
			}
		}
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Whichever field gains or loses focus is handed to the keyboard as its target.
		switch (v.getId()){
		case R.id.passcode_edit_0:
			passcodeKeyboard.registerEditText(passcodeEdit0);
			break;
		case R.id.passcode_edit_1:
			passcodeKeyboard.registerEditText(passcodeEdit1);
			break;
		case R.id.passcode_edit_2:
			passcodeKeyboard.registerEditText(passcodeEdit2);
			break;
		case R.id.passcode_edit_3:
			passcodeKeyboard.registerEditText(passcodeEdit3);
			break;
		default: break;
		};
	}

	/**
	 * Posted by the watchers after each full entry that does not finish. The title stays until
	 * setTitle is called again, so a run with no new title reuses the last one, or leaves the
	 * title alone if none was ever set.
	 */
	private class PauseRunnable implements Runnable{
	
		private String title;
		
		protected void setTitle(String currentTitle){
			this.title = currentTitle;
		}
		
		public void run() {
			if(title!=null){
				passcodeTitle.setText(title);
			}
			clearFields();
		}
		
	}
	

	/**
	 * Reads the limit from the current policy on each failed entry.
	 */
	private int getPinMaxAttempts(){
		final PolicyPinMaxAttempts attempts = PolicyManager.getInstance().getPolicy(PolicyPinMaxAttempts.class);
		return attempts.getPinMaxAttempts();
	}
}
