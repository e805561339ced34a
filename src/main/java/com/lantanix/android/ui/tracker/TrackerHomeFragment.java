/*
 * Hosts the sent and received tracker lists as two pages of a ViewPager, with a TabHost above it
 * that only supplies the tab indicators. Each widget's listener moves the other, so choosing a tab
 * or swiping keeps both on the same index. Tab changes are reported to the hosting
 * TrackerActivity. The selected index is kept in storedTabIndex across view recreation and saved
 * in the instance state under KEY_TAB_INDEX.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.lantanix.android.R;
import com.lantanix.android.ui.HTTabStyle;

import java.util.Locale;

public class TrackerHomeFragment extends Fragment {
    private static final String TAG = TrackerHomeFragment.class.getSimpleName();
    public static final String KEY_TAB_INDEX = "tab";
    public static final int SENT_TAB_INDEX = 0;
    public static final int RECEIVED_TAB_INDEX = 1;

    private ViewPager viewPager;
    private TabHost tabHost;
    private TrackerPagerAdapter pagerAdapter;
    private Integer storedTabIndex;

    public TrackerHomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tracker_home, null);

        tabHost = (TabHost)v.findViewById(android.R.id.tabhost);
        // setup() must be called before tabs can be added to a TabHost taken from a layout.
        tabHost.setup();

        // Tab content is an empty view because the pager shows the actual pages.
        EmptyTabContentFactory cf = new EmptyTabContentFactory();
        Context cxt = getActivity();

        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        View tabIndicator0 = HTTabStyle.getIndicator(cxt, getPageTitle(cxt, 0));
        View tabIndicator1 = HTTabStyle.getIndicator(cxt, getPageTitle(cxt, 1));

        tabHost.addTab(tabHost.newTabSpec("tab0").setContent(cf).setIndicator(tabIndicator0));
        tabHost.addTab(tabHost.newTabSpec("tab1").setContent(cf).setIndicator(tabIndicator1));

        viewPager = (ViewPager)v.findViewById(R.id.pager);
        // The pager adapter uses the activity's fragment manager, not a child manager of this
        // fragment.
        pagerAdapter = new TrackerPagerAdapter(getActivity().getFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        Bundle bundle;

        // An index kept in the field from an earlier view wins over the saved state, which in turn
        // wins over the fragment arguments. With none of them, the first tab stays selected.
        if (storedTabIndex != null) {
            tabHost.setCurrentTab(storedTabIndex);
            viewPager.setCurrentItem(storedTabIndex);
        } else {
            bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
            if (bundle != null && bundle.containsKey(KEY_TAB_INDEX)) {
                storedTabIndex = bundle.getInt(KEY_TAB_INDEX);
                tabHost.setCurrentTab(storedTabIndex);
                viewPager.setCurrentItem(storedTabIndex);
            }
        }

        // The two listeners drive each other: a tab change moves the pager, and a swipe sets the
        // tab, whose listener then sends the tab event. So the event is sent on either path.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tag) {
                int pos = tabHost.getCurrentTab();
                viewPager.setCurrentItem(pos);
                trackEventOnTabChange(pos);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                tabHost.setCurrentTab(position);
            }

        });

        return v;
    }

    private void trackEventOnTabChange (int position) {
        // The event is sent only while the fragment is attached to an activity, and the cast
        // assumes that activity is a TrackerActivity.
        TrackerActivity tracker = (TrackerActivity) getActivity();
        if (tracker != null) {
            tracker.sendTrackEventForTab(position);
        }
    }

    public class EmptyTabContentFactory implements TabHost.TabContentFactory {
        public View createTabContent(String tag) {
            return new View(getActivity());
        }
    }

    public CharSequence getPageTitle(Context cxt, int position) {
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return cxt.getString(R.string.title_sent).toUpperCase(l);
            case 1:
                return cxt.getString(R.string.title_received).toUpperCase(l);
        }
        // Positions other than 0 and 1 return null.
        return null;
    }

    public void onSaveInstanceState(Bundle outState) {
        // BEWARE: viewPager can be null in case fragment is not yet instantiated
        storedTabIndex = (viewPager != null) ? viewPager.getCurrentItem() : SENT_TAB_INDEX;
        // The same value stays in storedTabIndex, so a view rebuilt by this instance reopens on
        // that tab.
        outState.putInt(KEY_TAB_INDEX, storedTabIndex);
    }

    public void onStop() {
        // Records the current page, then detaches both pager fragments unless the TrackerActivity
        // reports itself paused. Both fragment references come from instantiateItem.
        storedTabIndex = viewPager.getCurrentItem();
        if (null != pagerAdapter) {
            TrackerActivity activity = ((TrackerActivity)getActivity());
            if (null != activity) {
                if (!activity.isPaused()) {
                    getFragmentManager().beginTransaction()
                            .detach(pagerAdapter.trackerReceivedFragment)
                            .detach(pagerAdapter.trackerSentFragment)
                            .commit();
                }
            }
        }

        super.onStop();
    }

    public class TrackerPagerAdapter extends FragmentPagerAdapter {
        protected static final int TAB_COUNT = 2;

        protected TrackerReceivedFragment trackerReceivedFragment;
        protected TrackerSentFragment trackerSentFragment;

        public TrackerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns the fragment the manager already holds when there is
            // one, and calls getItem otherwise. Capturing the result here keeps the references
            // valid after recreation.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            // Position 0 is the sent page and position 1 the received page, matching getItem and
            // the tab order.
            if (position == 0) {
                trackerSentFragment = (TrackerSentFragment) fragment;
            } if (position == 1) {
                trackerReceivedFragment = (TrackerReceivedFragment) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for pages the fragment manager does not already hold. Positions other
            // than 0 and 1 return null.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new TrackerSentFragment();
                    break;

                case 1:
                    fragment = new TrackerReceivedFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return TrackerHomeFragment.this.getString(R.string.title_sent).toUpperCase(l);
                case 1:
                    return TrackerHomeFragment.this.getString(R.string.title_received).toUpperCase(l);
            }
            return null;
        }
    }

    public int getPageCount() {
        return TrackerPagerAdapter.TAB_COUNT;
    }
    public void goToHomeState() {
        // Selects the sent tab and scrolls its list to the top if that page has been created.
        viewPager.setCurrentItem(SENT_TAB_INDEX);
        tabHost.setCurrentTab(SENT_TAB_INDEX);

        //jump to top on go home
        if (pagerAdapter.trackerSentFragment != null) {
            pagerAdapter.trackerSentFragment.smoothScrollToTop();
        }
    }

    public void selectTab(int tabIndex) {
        // Only the pager is moved here; its page listener then updates the tab, which in turn
        // sends the tab event.
        viewPager.setCurrentItem(tabIndex);
    }
}
