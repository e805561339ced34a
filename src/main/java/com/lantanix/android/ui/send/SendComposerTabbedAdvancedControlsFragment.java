/*
 * Shows the advanced send controls as four icon tabs over a ViewPager, one page per TAB_INFO
 * entry. Each tab starts with its disabled icon. updateTabs swaps an icon to its enabled form when
 * that entry's state provider reports the control enabled for the host activity's
 * SendOperationData. This refresh runs on create, on resume and on each onUpdate while the
 * fragment is registered between onResume and onPause. TabSelectionSynchronizer keeps the tab
 * selection and the visible page in step in both directions, mapping tab ids to pager positions by
 * TAB_INFO order.
 */
package com.lantanix.android.ui.send;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lantanix.android.R;
import com.lantanix.android.ui.TabHost;

public class SendComposerTabbedAdvancedControlsFragment extends Fragment implements ISendOperationDataListener {
	
	private static final String TAG = SendComposerTabbedAdvancedControlsFragment.class.getSimpleName();
	
	private static final int TAB_ID_RESTRICT_ACCESS = 101;
	private static final int TAB_ID_PASSWORD = 102;
	private static final int TAB_ID_EXPIRATION = 103;
	private static final int TAB_ID_RECEIPT_RETURN = 104;
	
	/**
	 * Array order fixes both the tab order and the pager position: index 0 is expiration and index
	 * 3 is receipt return. Ids are found by scanning this array, so each id must be unique.
	 */
	private static final TabInfo TAB_INFO[] = {
		new TabInfo(
				TAB_ID_EXPIRATION,
				R.drawable.controls_expiration_dark_gray, 
				R.drawable.controls_expiration_green, 
				ControlExpirationFragment.class,
				new ExpirationControlStateProvider()),
		new TabInfo(
				TAB_ID_PASSWORD, 
				R.drawable.controls_password_dark_gray, 
				R.drawable.controls_password_green, 
				ControlPasswordFragment.class,
				new PasswordControlStateProvider()),
		new TabInfo(
				TAB_ID_RESTRICT_ACCESS, 
				R.drawable.controls_restrict_access_dark_gray, 
				R.drawable.controls_restrict_access_green, 
				ControlRestrictAccessFragment.class,
				new RestrictAccessControlStateProvider()),
		new TabInfo(
				TAB_ID_RECEIPT_RETURN,
				R.drawable.controls_notify_dark_gray, 
				R.drawable.controls_notify_green, 
				ControlReceiptReturnFragment.class,
				new ReceiptReturnControlStateProvider())
	};
	
	private ViewPager mViewPager;
	private TabHost mTabHost;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_send_composer_tabbed_advanced_controls, container, false);
		setupTabHost(view);
		// Repeated in onResume, so the icons also reflect changes made while the listener was
		// unregistered.
		updateViews();
		return view;
	}
	
	private void updateViews() {
		SendOperationData sendOperationData = getSendOperationData();
		if(sendOperationData != null) {
			updateTabs(sendOperationData);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerSendOperationDataListener();
		updateViews(); 
	}

	@Override
	public void onPause() {
		unregisterSendOperationDataListener();
		super.onPause();
	}
	
	private void registerSendOperationDataListener() {
		if (getActivity() instanceof ISendOperationDataProvider) {
			((ISendOperationDataProvider) getActivity()).addSendOperationDataListener(this);
		}
	}
	
	private void unregisterSendOperationDataListener() {
		if (getActivity() instanceof ISendOperationDataProvider) {
			((ISendOperationDataProvider) getActivity()).removeSendOperationDataListener(this);
		}
	}
	
	private void updateTabs(SendOperationData sendOperationData) {
		for(TabInfo tabInfo : TAB_INFO) {
			// An entry without a provider keeps the icon it was given at setup.
			if(tabInfo.controlStateProvider != null) {
				boolean isEnabled = tabInfo.controlStateProvider.isEnabled(sendOperationData);
				int drawable = (isEnabled) ? tabInfo.drawableEnabled : tabInfo.drawableDisabled;
				mTabHost.setIconDrawable(tabInfo.id, drawable);  
			}
		}
	}
	
	private SendOperationData getSendOperationData() {
		return (getActivity() instanceof ISendOperationDataProvider) ? ((ISendOperationDataProvider) getActivity()).getSendOperationData() : null;
	}
	
	private void setupTabHost(View view) {
		mTabHost = (TabHost) view.findViewById(R.id.tab_host);
		for (TabInfo tabInfo : TAB_INFO) {
			// Every tab starts on its disabled icon until updateTabs runs.
			mTabHost.addTab(tabInfo.id, tabInfo.drawableDisabled);  
		}
		
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		TabsAdapter tabsAdapter = new TabsAdapter(getFragmentManager());
		mViewPager.setAdapter(tabsAdapter);
		// A limit equal to the tab count, here 4, keeps every control page alive off-screen, so
		// switching tabs does not destroy and recreate page fragments.
		mViewPager.setOffscreenPageLimit(TAB_INFO.length);
		
		// The synchronizer is not stored; it stays reachable through the listeners it registers on
		// the two views.
		new TabSelectionSynchronizer(mTabHost, mViewPager);
	}
	
	private static class TabInfo {
		private final int id;
		private final int drawableDisabled;
		private final int drawableEnabled;
		private final Class<? extends Fragment> fragmentClass;
		private final IControlStateProvider controlStateProvider;
		public TabInfo(int id, int drawableDisabled, int drawableEnabled, Class<? extends Fragment> fragmentClass,
				IControlStateProvider controlStateProvider) {
			super();
			this.id = id;
			this.drawableDisabled = drawableDisabled;
			this.drawableEnabled = drawableEnabled;
			this.fragmentClass = fragmentClass;
			this.controlStateProvider = controlStateProvider;
		}
	}
	
	private class TabsAdapter extends FragmentPagerAdapter {
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are created by class name with no arguments, and the position is the TAB_INFO
			// index.
			return Fragment.instantiate(getActivity(), TAB_INFO[position].fragmentClass.getName());
		}

		@Override
		public int getCount() {
			return TAB_INFO.length;
		}
	}
	
	private static class TabSelectionSynchronizer implements TabHost.IOnTabChangeListener, ViewPager.OnPageChangeListener {
		private final ViewPager mViewPager;
		private final TabHost mTabHost;

		public TabSelectionSynchronizer(TabHost tabHost, ViewPager viewPager) {
			mViewPager = viewPager;
			mViewPager.setOnPageChangeListener(this);

			mTabHost = tabHost;
			mTabHost.addOnTabChangeListener(this);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Maps the pager position to its tab id and selects that tab without animation.
			mTabHost.setTabSelected(TAB_INFO[position].id, false);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onTabChanged(TabHost tabHost, int tabId, boolean animate) {
			Log.d(TAG, "onTabChanged | index: " + getTabIndex(tabId));
			// Example: tab id 102 maps to index 1, the password page. The jump is immediate, and
			// the fade plays only when the tab host asks for animation.
			mViewPager.setCurrentItem(getTabIndex(tabId), false);
			if(animate) {
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mViewPager.getContext(), R.anim.fade_animation);
				mViewPager.startAnimation(fadeInAnimation); 
			}
		}

		private int getTabIndex(int tabId) {
			for(int i = 0 ; i < TAB_INFO.length ; i++) {
				if(TAB_INFO[i].id == tabId) {
					return i;
				}
			}
			// Unknown ids fall back to index 0, the expiration page.
			return 0;
		}
	}

	@Override
	public void onUpdate(SendOperationData sendOperationData) {
		updateTabs(sendOperationData);
	}

	/**
	 * The tab container holds no input of its own, so validate and save requests change nothing
	 * here.
	 */
	@Override
	public void onValidateRequest(SendOperationData sendOperationData) throws IllegalArgumentException {
		
	}

	@Override
	public void onSaveRequest(SendOperationData sendOperationData) {
		
	}	
}
