/*
 * Landing screen that offers join, login and a tutorial tour, and opens the tutorial once on first
 * launch. A network listener is registered in onResume and removed in onPause together with the
 * click listeners, so the buttons react only while the screen is in the foreground. Join and login
 * are enabled only while a connection exists. Every outgoing screen is started through
 * startNextActivity, which hands the incoming intent to HTIntentHandler and fades between screens.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.branding.JoinProvider;
import com.lantanix.android.branding.JoinProviderFactory;
import com.lantanix.android.branding.LoginProvider;
import com.lantanix.android.branding.LoginProviderFactory;
import com.lantanix.android.ui.ChangeServerDialog;
import com.lantanix.android.ui.HTIntentHandler;
import com.lantanix.android.update.ForceUpdate;

public class ChoiceActivity extends Activity implements View.OnClickListener {

	private Button joinButton;
	private Button loginButton;
	private TextView takeTourText;
	private ImageView logo;

	/**
	 * Counts consecutive logo taps toward the server dialog; reset to zero on every resume and
	 * after the dialog opens, so the taps must fall within one foreground session.
	 */
	private int logoClickCount;
	private LinearLayout noNetworkLayout;

	private static final IntentFilter NETWORK_ACTION_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	/**
	 * Only join and login depend on connectivity; the logo and take-tour link stay usable offline.
	 * INVISIBLE keeps the no-network layout's space, so the screen does not shift when it toggles.
	 */
	private final NetworkStateHolder.NetworkStateListener networkListener = new NetworkStateHolder.NetworkStateListener() {
		@Override
		public void onNetworkConnectionChanged(boolean isNetworkAvailable) {
			joinButton.setEnabled(isNetworkAvailable);
			loginButton.setEnabled(isNetworkAvailable);
			noNetworkLayout.setVisibility(isNetworkAvailable ? View.INVISIBLE : View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);
		setUpViews();
		
		// Runs after setUpViews so the tutorial opens on top of a fully built screen.
		if(Common.getShowTutorial(getBaseContext()))
			startFirstRunExperience();
	}

	@Override
	public void onStart() {
		super.onStart();
		ForceUpdate.showDialogIfNeedToUpdate(this);
	}

	private void startFirstRunExperience() {
		// A first run sends FIRST_RUN_MODE as IS_INITIAL, while the take-tour link sends
		// ANOTHER_RUN_MODE.
		showTutorialActivity(TutorialPagerActivity.FIRST_RUN_MODE);
		// Runs right after startActivity, which returns at once, so the flag is cleared even if
		// the tutorial is never finished.
		updateFirstRunInPreferences();
	}
	
	private void updateFirstRunInPreferences() {
		SharedPreferences pref = Common.getSharedPreferences(this.getBaseContext());
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("SHOW_TUTORIAL", false);
		// commit writes synchronously, unlike apply, so the flag is stored before onCreate
		// returns.
		edit.commit();
	}

	@Override
	public void onClick(View view) {
		// Views with any other id fall through without action.
		switch (view.getId()) {
			case R.id.join_button:
				handleJoinButtonClick();
				break;
			case R.id.login_button:
				handleLoginButtonClick();
				break;
			case R.id.take_tour:
				showTutorialActivity(TutorialPagerActivity.ANOTHER_RUN_MODE);
				break;
			case R.id.img_logo:
				handleLogoClick();
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NetworkStateHolder.registerListener(networkListener);
		// The listener only hears later changes, so it is called once by hand to match the buttons
		// to the current state after changes missed while paused.
		networkListener.onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());
		// onPause cleared the click listeners, so they are attached again; on the first resume
		// this repeats what setUpViews did, which is harmless.
		setListeners();
		logoClickCount = 0;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NetworkStateHolder.unregisterListener(networkListener);
		removeListeners();
	}

	private void setUpViews() {
		findViews();
		setListeners();
	}

	private void findViews() {
		logo = (ImageView) findViewById(R.id.img_logo);
		joinButton = (Button) findViewById(R.id.join_button);
		loginButton = (Button) findViewById(R.id.login_button);
		takeTourText = (TextView) findViewById(R.id.take_tour);
		noNetworkLayout = (LinearLayout) findViewById(R.id.no_network);
	}

	private void setListeners() {
		logo.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		takeTourText.setOnClickListener(this);
	}

	private void removeListeners() {
		logo.setOnClickListener(null);
		joinButton.setOnClickListener(null);
		loginButton.setOnClickListener(null);
		takeTourText.setOnClickListener(null);
	}

	private void showTutorialActivity(final int runMode) {
		Intent tutorialPagerIntent = new Intent(this, TutorialPagerActivity.class);
		// The run mode travels as an int extra under IS_INITIAL.
		tutorialPagerIntent.putExtra("IS_INITIAL", runMode);
		startNextActivity(tutorialPagerIntent);
		// Tracked for both the first-run launch and the take-tour link.
		AnalyticsManager.getInstance().trackEvent("fre/launch");
	}

	private void handleLoginButtonClick() {
		// The current brand picks the provider, and the provider builds the login intent.
		LoginProvider loginProvider = LoginProviderFactory.getProvider(Common.getCurrentBrand());
		Intent loginIntent = loginProvider.getLoginIntent(this);
		startNextActivity(loginIntent);
	}

	private void handleJoinButtonClick() {
		JoinProvider joinProvider = JoinProviderFactory.getProvider(Common.getCurrentBrand());
		Intent joinIntent = joinProvider.getJoinIntent(this);
		startNextActivity(joinIntent);
	}

	// ten logo taps open the server selection dialog
	private void handleLogoClick() {
		logoClickCount++;
		// Taps one to nine do nothing; the tenth opens the dialog and resets the count, so another
		// ten taps are needed to open it again.
		if (logoClickCount >= 10) {
			logoClickCount = 0;
			ChangeServerDialog serverDialog = new ChangeServerDialog();
			serverDialog.show(getFragmentManager(), ChangeServerDialog.class.getName());
		}
	}

	private void startNextActivity(final Intent intent) {
		// Must run before startActivity so whatever HTIntentHandler takes from getIntent() is on
		// the outgoing intent when it is sent.
		HTIntentHandler.passIntentAsExtra(getIntent(), intent);
		startActivity(intent);
		// Must follow startActivity directly to replace the default transition with a fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

}
