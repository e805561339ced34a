/*
 * Hosts the settings screen and swaps fragments in content_frame: SettingsFragment first, then
 * TOSFragment pushed onto the back stack. A back-stack listener turns the Up button on whenever
 * the stack is not empty, and Up pops one entry. A Log out action opens a confirmation dialog. A
 * retained UserInfoData fragment fetches user info once, and when the fetch completes it tells the
 * visible SettingsFragment to refresh the account type on the main thread.
 */
package com.lantanix.android.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.ui.onboarding.TOSFragment;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;

public class SettingsActivity extends HTActivity implements FragmentManager.OnBackStackChangedListener {

	public static final int LOGOUT_ID = 1073319;

	public static Intent getLaunchIntent() {
		return new Intent( HTApplication.getAppContext(), SettingsActivity.class );
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ht_activity);

        FragmentManager fragMgr = getFragmentManager();
        // The listener is registered before any fragment is committed, so every later push or pop
        // updates the Up button.
        fragMgr.addOnBackStackChangedListener(this);

        initActionBar();

        // Set the initial settings fragment
        if ( savedInstanceState == null ) {
            // Only on a fresh start; after recreation the fragment manager restores the fragment
            // that was showing.
            displaySettingsFragment();
        }

        // Because the data is retained, a new UserInfoData (and so a new user info request) is
        // only created when none survives from an earlier instance of this activity.
        UserInfoData userinfoData = (UserInfoData)RetainedData.getRetainedData(this, UserInfoData.TAG );
        if ( userinfoData == null ) {
            userinfoData = new UserInfoData();
            RetainedData.setRetainedData( this, userinfoData, UserInfoData.TAG );
        }

		if ( isInitialCreate() )
    		AnalyticsManager.getInstance().trackEvent("settings/launch");
    }


    private void initActionBar() {
		ActionBar ab = getActionBar();
    	if ( ab != null ) {
    		ab.setIcon( R.drawable.ic_2_action_settings );
            ab.setTitle(R.string.activity_settings_title);
    	}
    }


    private void displaySettingsFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, new SettingsFragment() );
        ft.commit();
    }


	@SuppressLint("AlwaysShowAction")
	@Override
	public boolean onCreateOptionsMenu(Menu menu ) {
		// LOGOUT_ID is an id made up in code, not a menu resource, and onOptionsItemSelected
		// matches on it.
		menu.add(0, LOGOUT_ID, 0, R.string.log_out).setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_ALWAYS );
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch ( item.getItemId() ) {
		case LOGOUT_ID:
			AnalyticsManager.getInstance().trackEvent("logout");
			LogOutDialog dialog = LogOutDialog.newInstance( R.string.log_out_message, R.string.yes, R.string.no);
			dialog.show( getFragmentManager(), LogOutDialog.TAG );
			break;

		// Every other item, including Up, goes to the base activity.
		default:
			handled = super.onOptionsItemSelected(item);
		}
        return handled;
	}

    @Override
    public void onUpButtonPressed() {
        // Pop the back stack when home button is pressed
        getFragmentManager().popBackStack();
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // The activity handles the configuration change itself here instead of being recreated, so
        // a shown terms fragment has to be reattached for the new configuration.
        updateFragment();
    }


    private void updateFragment() {
        Fragment fragment = getCurrentlyDisplayedFragment();

        if ( fragment instanceof TOSFragment ) {
        	// The pop and the re-add are queued in that order. The same TOSFragment instance goes
        	// back on with one new back-stack entry, so the stack depth ends up unchanged.
        	getFragmentManager().popBackStack();
            replaceFragment( fragment );
        }
    }

    
    private void replaceFragment( Fragment fragment ) {
        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content_frame, fragment, TOSFragment.TAG)
                .addToBackStack(null)
                .commit();
    }


    private Fragment getCurrentlyDisplayedFragment() {
        return getFragmentManager().findFragmentById(R.id.content_frame);
    }


	@Override
	public void onBackStackChanged() {
    	FragmentManager fm = getFragmentManager();

        int backStackDepth = fm.getBackStackEntryCount();
        Log.i( "onBackStackChanged", "backStackDepth:" + backStackDepth );

        // A depth of 0 means only SettingsFragment is showing and there is nothing to go up to.
        if (backStackDepth > 0 ) {
        	enableUpButton(true);
        } else {
        	enableUpButton(false);
        }
	}

	/**
	 * Retained fragment that gets user data for settings screen
	 */
	public static class UserInfoData extends RetainedData implements UserInfoOperation.UserInfoCB {

		public final static String TAG = UserInfoData.class.getSimpleName();
		private UserInfoOperation userInfoOp;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate( savedInstanceState );

			userInfoOp = new UserInfoOperation();
			// This runs in the retained fragment's onCreate, so the request is not sent again when
			// the activity is recreated.
			userInfoOp.getUserInfo( this );
		}

		/**
		 * This is called on the thread processing the operation, so the app has to pass control to the main thread.
		 */
		@Override
		public void onUserInfoComplete() {
			
	        // The callback runs on the operation's thread, so the UI work is posted to the main
	        // thread.
	        postRunnable( new Runnable() {
				@Override
				public void run() {
			        SettingsActivity activity = (SettingsActivity)getActivity();
					// The fragment may be detached from any activity when the runnable runs, so a
					// null activity skips the update.
					if ( activity != null ) {
						Fragment currentFragment = activity.getFragmentManager().findFragmentById( R.id.content_frame );
						// The update applies only while SettingsFragment is on screen. If
						// TOSFragment is showing, the result is dropped.
						if ( currentFragment != null && currentFragment instanceof SettingsFragment ) {
							SettingsFragment settingsFrag = (SettingsFragment)currentFragment;
							settingsFrag.updateAccountType();
						}
					}
				}});
		}
	}
}
