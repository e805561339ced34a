/*
 * Shows a five-slide tutorial in a swipeable pager and chooses which exit controls to offer from a
 * run mode read from the launching intent. The adapter is built first, then the pager and page
 * indicator, then the buttons. A page-change listener updates the buttons' visibility as pages are
 * selected. The tutorial finishes through the skip button, the get-started button, a left swipe
 * past the last slide, or Back when the mode allows it. Launches from settings use
 * getSettingsStartIntent, which also attaches the caller's own intent.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.PageIndicator;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.ui.HTIntentHandler;
import com.lantanix.android.ui.fre.TutorialSlideFragment;
import com.lantanix.android.ui.onboarding.transformers.ZoomOutPageTransformer;

public class TutorialPagerActivity extends Activity implements View.OnClickListener {

    /**
     * The run modes are compared with > and >= below, so their numeric order matters.
     */
    public static final int FIRST_RUN_MODE = 0;
    public static final int ANOTHER_RUN_MODE = 1;
    public static final int SETTINGS_RUN_MODE = 2;

    /**
     * Despite the key name, the value stored under it is one of the run-mode ints, not a boolean.
     */
    public static final String IS_INITIAL_TUTORIAL = "IS_INITIAL";

    private TutorialViewPager tutorialPager;
    private FragmentPagerAdapter tutorialPagerAdapter;
    
    private Button skipButton;
    private Button getStartedButton;
    
    /**
     * Stays at 0 (FIRST_RUN_MODE) when the intent has no extras, but becomes ANOTHER_RUN_MODE when
     * extras exist without this key.
     */
    private int runMode;
    private PageIndicator mIndicator;
    
    private ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // On every slide except the last, get started is hidden and skip shows unless the mode
            // is first-run.
            if (position < tutorialPagerAdapter.getCount() - 1) {
                skipButton.setVisibility(runMode == FIRST_RUN_MODE ?
                    View.INVISIBLE : View.VISIBLE);
                getStartedButton.setVisibility(View.GONE);
            } else {
                // On the last slide, settings mode (2) keeps skip and hides get started; first-run
                // (0) and another-run (1) swap skip for get started.
                if (runMode > ANOTHER_RUN_MODE) {
                    skipButton.setVisibility(View.VISIBLE);
                    getStartedButton.setVisibility(View.GONE);
                } else {
                    skipButton.setVisibility(View.GONE);
                    getStartedButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    
    public static Intent getSettingsStartIntent(Activity activity) {
        Intent intent = new Intent(activity, TutorialPagerActivity.class);
        intent.putExtra(IS_INITIAL_TUTORIAL, SETTINGS_RUN_MODE);
        HTIntentHandler.passIntentAsExtra(activity.getIntent(), intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_tour);
        
        Bundle b = getIntent().getExtras();
        if (null != b) {
            runMode = b.getInt(IS_INITIAL_TUTORIAL, ANOTHER_RUN_MODE);
        }
        // The adapter must exist before setUpTutorialPager hands it to the pager.
        setUpTutorialAdapter();
        setUpTutorialPager();
        setUpButtons();
    }

    private void setUpButtons() {
        skipButton = (Button) findViewById(R.id.skipBtn);
        getStartedButton = (Button) findViewById(R.id.getStartedBtn);

        skipButton.setOnClickListener(this);
        getStartedButton.setOnClickListener(this);

        // Only first-run mode changes skip here; the other modes keep the layout's visibility
        // until the listener first runs.
        if (runMode == FIRST_RUN_MODE) {
            skipButton.setVisibility(View.INVISIBLE);
        }
    }
    
    private void setUpTutorialPager() {
        tutorialPager = (TutorialViewPager) findViewById(R.id.tutorial_pager);
        tutorialPager.setAdapter(tutorialPagerAdapter);
        tutorialPager.setPageTransformer(true, new ZoomOutPageTransformer());

        mIndicator = (PageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(tutorialPager);
        // The page listener is registered through the indicator, which was given the pager just
        // above.
        mIndicator.setOnPageChangeListener(listener);
        
        // Swiping left past the last slide closes the tutorial.
        tutorialPager.setOnSwipeOutListener(new TutorialViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtEnd() {
                finish();
                // 0 means no enter animation; only the slide-out animation plays.
                overridePendingTransition(0, R.anim.slide_out_left_activity);
            }
        });
    }

    private void setUpTutorialAdapter() {
        tutorialPagerAdapter = new PagerAdapter(getFragmentManager());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.skipBtn:
            finish();
            break;
        case R.id.getStartedBtn:
            // Only get started is tracked; skip finishes without an analytics event.
            AnalyticsManager.getInstance().trackEvent("fre/getstarted");
            finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back is ignored in first-run mode (0) and works in the other two modes.
        if (runMode >= ANOTHER_RUN_MODE) {
            super.onBackPressed();
        }
    }

    /**
     * The three arrays are read in parallel by page position and must stay the same length,
     * because getCount looks only at imageIds.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {
        private static final int[] imageIds = {
            R.drawable.fre_1,
            R.drawable.fre_2,
            R.drawable.fre_3,
            R.drawable.fre_4,
            R.drawable.fre_5
        };
        
        private static final int[] titleIds = {
            R.string.fre_1_title,
            R.string.fre_2_title,
            R.string.fre_3_title,
            R.string.fre_4_title,
            R.string.fre_5_title
        };
        
        private static final int[] infoIds = {
            R.string.fre_1_info,
            R.string.fre_2_info,
            R.string.fre_3_info,
            R.string.fre_4_info,
            R.string.fre_5_info
        };

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each slide fragment is built from the three resource IDs at the same index.
            return TutorialSlideFragment.newInstance(imageIds[position],
                        titleIds[position], infoIds[position]);
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

    }

}
