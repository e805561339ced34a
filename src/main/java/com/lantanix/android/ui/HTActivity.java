package com.lantanix.android.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lantanix.android.BaseActivity;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.iap.IAPProductsActivity;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.lantanix.android.ui.share.SharePickerActivity;
import com.lantanix.android.ui.tracker.TrackerActivity;
import com.lantanix.android.ui.upload.UploadActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.LayoutMenu;

import org.jetbrains.annotations.NotNull;

/**
 * Base activity with a navigation drawer and an action bar title that is
 * kept while the drawer is open.
 */
public class HTActivity extends BaseActivity {
	/** A boolean that toggles the drawer toggle indicator to be on or off */
	public static final String KEY_DRAWER_INDICATOR = "drwr";
	private static final String KEY_LAST_EVENT = "lastEvent";
	/** A boolean flag to indicate whether to display the logo or not */
	public static final String KEY_SHOW_LOGO = "logo";
	/**
	 * A String holding the action bar title
	 */
	public static final String KEY_TITLE = "title";

	/**
	 * Target picked in the drawer. The onClick handlers set it and onDrawerClosed launches it, so
	 * the new activity starts only after the close animation. Null means nothing is pending.
	 */
	private Intent nextActivity;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * The page's own title. While the drawer is open the action bar shows the app name, and this
	 * value is what gets put back.
	 */
	private CharSequence title;
	/** A flag indicating if this is an initial onCreate call by android */
	private boolean isInitialCreate = true;
	/**
	 * Boxed so that null means it was never set. Only a set value is written in
	 * onSaveInstanceState.
	 */
	private Boolean showLogo;
	private Menu sideNavMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super because this class overrides setContentView to inflate into content_frame,
		// which exists only once ht_activity is in place.
		super.setContentView(R.layout.ht_activity);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.nav_drawer_shadow,
				Gravity.LEFT);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_navigation_drawer, R.string.desc_drawer_open,
				R.string.desc_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				boolean didLaunch = false;
				if (HTActivity.this.nextActivity != null) {
					// Request code -1 asks for no result. Returns false when this activity itself
					// would take the intent, so nothing new is started.
					didLaunch = startActivityIfNeeded(HTActivity.this.nextActivity, -1);
					// Zero for both transitions, so the switch is not animated.
					overridePendingTransition(0, 0);
					// Cleared so that a later close with no selection launches nothing.
					HTActivity.this.nextActivity = null;
					// If the activity was not launched, go back to the home state.
					if (!didLaunch) {
						goToHomeState();
					}
				}
				// The saved title is put back only when this activity stays in front.
				if (!didLaunch) {
					getActionBar().setTitle(title);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				ActionBar bar = getActionBar();
				// The current title is saved before the app name replaces it. It comes back on
				// close, in onStop, or after recreation via KEY_TITLE.
				title = bar.getTitle();
				bar.setTitle(R.string.app_name);
				// Subclass hook, run after the title swap.
				HTActivity.this.onDrawerOpened(drawerView);
			}
		};
		// This restores the "drawer toggle indicator" to the previous hidden
		// (or shown) state after a configuration change occurs (like screen
		// orientation). It will not be fully restored (ie. closed or open
		// state). That cannot happen yet until this activity has been fully
		// created, which will happen "after" onCreate(...) returns
		// (in onPostCreate(...)).
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_DRAWER_INDICATOR)) {
			drawerToggle.setDrawerIndicatorEnabled(savedInstanceState
					.getBoolean(KEY_DRAWER_INDICATOR));
		}
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setScrimColor(getResources().getColor(
				R.color.nav_drawer_scrim_color));

		// Show an extra top row when the action bar overlays the content.
		View extraTopNavRow = drawerLayout
				.findViewById(R.id.empty_nav_item_at_top_actionbar_overlay);
		if (getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
			extraTopNavRow.setVisibility(View.VISIBLE);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState != null) {
			// Any saved state means this is a recreation, and isInitialCreate() reports false from
			// here on.
			isInitialCreate = false;
			if (savedInstanceState.containsKey(KEY_TITLE)) {
				title = savedInstanceState.getCharSequence(KEY_TITLE);
				getActionBar().setTitle(title);
			}
			if (savedInstanceState.containsKey(KEY_SHOW_LOGO)) {
				showLogo = savedInstanceState.getBoolean(KEY_SHOW_LOGO);
				showActionBarLogo(showLogo);
			}
		}

		LinearLayout navDrawerLayout = (LinearLayout) findViewById(R.id.ht_nav_drawer_layout);
		// Wraps the drawer's LinearLayout as a Menu so updateDrawerOnNetworkChange can disable its
		// rows.
		sideNavMenu = new LayoutMenu(navDrawerLayout);
	}

	/**
	 * Empty hook for subclasses, called each time the drawer finishes opening.
	 */
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onNetworkConnectionChanged(boolean netAvailable) {
		// Rebuilds the options menu so its items follow the new network state.
		invalidateOptionsMenu();
		updateDrawerOnNetworkChange(netAvailable);
	}

	/**
	 * Updates nav drawer depending on whether network is available
	 * @param netAvailable
	 */
	protected void updateDrawerOnNetworkChange(boolean netAvailable) {
		// When online no mask is added before mutateMenu runs.
		MenuMutator mutator = new MenuMutator(sideNavMenu, MenuMutator.MUTATE_TYPE.DISABLE);
		if (!netAvailable) {
			mutator.addMask(MenuMutator.STATE_NO_NET_CONNECTION);
		}
		mutator.mutateMenu();
	}

	/**
	 * Restores the saved action bar title, unless the nav drawer is open.
	 */
	@Override
	public void onStop() {
		if ((title != null) && !drawerLayout.isDrawerOpen(Gravity.START)) {
			getActionBar().setTitle(title);
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The "finish" extra closes this activity and restarts the app from its launch intent in a
		// new, cleared task. super.onNewIntent runs either way.
		if (intent.getBooleanExtra("finish", false)) {
			// Restart the app from its launch activity.
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(i);
		}
		super.onNewIntent(intent);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Force the nav drawer to start off in the closed state.
		drawerLayout.closeDrawer(Gravity.START);
		// Runs after restore so the indicator matches the drawer's real, closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(@NotNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when set, so recreation never restores a null title.
		if (title != null) {
			outState.putCharSequence(KEY_TITLE, title);
		}
		if (drawerToggle != null) {
			outState.putBoolean(KEY_DRAWER_INDICATOR,
					drawerToggle.isDrawerIndicatorEnabled());
		}
		if (showLogo != null) {
			outState.putBoolean(KEY_SHOW_LOGO, showLogo);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Subclass layouts go inside the drawer's content_frame rather than replacing the window.
		// This must come after this class's onCreate, because content_frame comes from
		// ht_activity.
		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(layoutResID, contentFrame);
	}

	/**
	 * Enables up button.
	 * @param enable true to show up button, false to show hamburger icon
	 */
	protected void enableUpButton(boolean enable) {
		// The drawer indicator is the opposite of up button.
		drawerToggle.setDrawerIndicatorEnabled(!enable);
	}

	/**
	 * Hook called only when home is tapped while the drawer indicator is off.
	 */
	public void onUpButtonPressed() {
	}

	/**
	 * Shows/Hides actionBar logo.
	 */
	public void showActionBarLogo(boolean doShow) {
		if (doShow) {
			getActionBar().setLogo(R.drawable.nav_logo);
		} else {
			getActionBar().setLogo(android.R.color.transparent);
		}
		// Recorded so that onSaveInstanceState can keep it across recreation.
		showLogo = doShow;
	}

	public void goToHomeState() {
		FragmentManager fm = getFragmentManager();
		// Pop all stacked fragments except the first one
		for (int i = 0; i < fm.getBackStackEntryCount() - 1; i++) {
			// popBackStack is asynchronous, so the count does not shrink inside the loop. With 4
			// entries, 3 pops are queued and the first stays. With 0 or 1 entries nothing is
			// popped.
			fm.popBackStack();
		}
		// Make sure the above stack manipulation is complete
		fm.executePendingTransactions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the indicator is on, the toggle takes home taps to open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			// Reaching here on home means the toggle did not consume it, so the up button is
			// showing.
			if (!drawerToggle.isDrawerIndicatorEnabled()) {
				onUpButtonPressed();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Home is always reported as handled, even when nothing is done.
		return true;
	}

	/**
	 * Each drawer handler closes the drawer and only stores the target intent. onDrawerClosed
	 * starts it.
	 */
	public void onClickTracker(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		nextActivity = TrackerActivity.getLaunchIntent();
	}
	
	public void onClickMyFiles(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		nextActivity = FoldersActivity.getLaunchIntent();
	}


	public void onClickSend(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		SendComposerActivity.Builder builder = new SendComposerActivity.Builder(
				HTApplication.getAppContext());
		nextActivity = builder.getIntent();
	}

	public void onClickShare(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		nextActivity = SharePickerActivity.getLaunchIntent();
	}

	public void onClickUpload(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		nextActivity = UploadActivity.getLaunchIntent();
	}

	public void onClickSettings(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		nextActivity = SettingsActivity.getLaunchIntent();
	}

	public void onClickIAP(View v) {
		drawerLayout.closeDrawer(Gravity.START);
		nextActivity = IAPProductsActivity.getLaunchIntent();
	}

	private void showServerExceptionDialog(final HTServerException ex) {
		// Can be called from async callbacks, so make sure to execute this on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = ex.getTitle();
				// Default title and message are used when the exception carries none.
				if (title == null) {
					title = getResources().getString(
							R.string.error_default_title);
				}
				String message = ex.getMessage();
				if (message == null) {
					message = getResources().getString(
							R.string.error_defualt_message);
				}

				AlertDialog.Builder adb = new AlertDialog.Builder(
						HTActivity.this);
				adb.setTitle(title);
				adb.setMessage(message);
				adb.show();
			}
		});
	}


	protected void updateActionBarTitle(CharSequence title) {
		// If the drawer is open, just save the title instead of
		// updating the title in actionBar
		this.title = title;
		if (!drawerLayout.isDrawerOpen(Gravity.START)) {
			getActionBar().setTitle(title);
		}
	}


	/**
	 * @return true if this is the first onCreate of this activity, and false
	 *         if it was recreated from a saved state
	 */
	public boolean isInitialCreate() {
		return isInitialCreate;
	}

}
