/*
 * Drives the app's start path under Robolectric. Each test builds the splash screen with an
 * intent, lets it finish, and reads the next activity start that the shadow application recorded.
 * It then builds that activity from the recorded intent to follow the flow. launch must come
 * before start, because start checks that the recorded intent names the expected class. The tests
 * cover four paths: a logged-out user reaching the choice screen with a one-time first-run
 * tutorial, a logged-in user reaching folders, what a launch after Common.closeApp starts, and how
 * the tutorial pager and the choice screen's buttons respond.
 */
package com.lantanix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.onboarding.ChoiceActivity;
import com.lantanix.android.ui.onboarding.JoinFlowActivity;
import com.lantanix.android.ui.onboarding.TutorialPagerActivity;
import com.lantanix.android.ui.onboarding.TutorialViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets up the splash screen and requires it to be finishing by then. It returns the next
     * recorded start, or null if there is none. The shadow queue is consumed, so a later
     * getNextStartedActivity call sees the start after this one.
     */
    private Intent launch(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails unless the intent targets the class asked for, then builds that activity from the same
     * intent so its extras reach it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aLoggedOutUserComesToTheChoiceScreenAndTheFirstRunShowsTheTutorialOnce() {
        // With no user name stored, the splash screen routes to the choice screen. The next
        // recorded start after it must be the tutorial in first-run mode.
        ChoiceActivity choice = start(ChoiceActivity.class, launch(new Intent(app, SplashActivity.class)));
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPagerActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(TutorialPagerActivity.FIRST_RUN_MODE, tutorial.getIntExtra(TutorialPagerActivity.IS_INITIAL_TUTORIAL, -1));
        // On the second launch nothing may follow the choice screen, so the first-run showing must
        // persist between launches within the test.
        choice.finish();

        start(ChoiceActivity.class, launch(new Intent(app, SplashActivity.class)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLoggedInUserComesToTheFoldersAndForceCloseOpensNothing() {
        // A stored user name in secure prefs is what routes this launch to folders instead of the
        // choice screen.
        Common.setSecurePref(app, Common.SECURE_KEY_STR_USER_NAME, "ann@example.com");
        assertEquals(FoldersActivity.class.getName(), launch(new Intent(app, SplashActivity.class)).getComponent().getClassName());

        // Drains every start that closeApp recorded and keeps only the last. The test feeds that
        // intent back into the splash screen, which must still finish yet start nothing.
        Common.closeApp(app);
        Intent close = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            close = started;
        }
        assertNull(launch(close));
    }

    @Test
    public void theTutorialPagesTurnAndTheLastOneOffersGetStarted() {
        TutorialPagerActivity tutorial = Robolectric.buildActivity(TutorialPagerActivity.class,
                new Intent(app, TutorialPagerActivity.class).putExtra(TutorialPagerActivity.IS_INITIAL_TUTORIAL,
                        TutorialPagerActivity.FIRST_RUN_MODE)).setup().get();
        TutorialViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        Button getStarted = tutorial.findViewById(R.id.getStartedBtn);
        // The first-run pager holds five pages, and get started stays hidden on page 0.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, getStarted.getVisibility());

        // Turns to pages 1 through 4 in order, idling the main looper after each so work posted
        // for the page change runs before the check.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page (index 4) get started shows and skip hides. Clicking get started
        // finishes the tutorial.
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.skipBtn).getVisibility());
        getStarted.performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void theChoiceScreenLeadsToLogInJoinAndTheTour() {
        // Turning the tutorial flag off keeps the choice screen from starting the tutorial itself,
        // so each click below yields the next recorded start.
        Common.getSharedPreferences(app).edit().putBoolean(Common.SHOW_TUTORIAL, false).commit();
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class).setup().get();

        choice.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        choice.findViewById(R.id.join_button).performClick();
        assertEquals(JoinFlowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        choice.findViewById(R.id.take_tour).performClick();
        Intent tour = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPagerActivity.class.getName(), tour.getComponent().getClassName());
        // The tour opens in the other mode, where the first page shows skip and hides get started.
        assertEquals(TutorialPagerActivity.ANOTHER_RUN_MODE, tour.getIntExtra(TutorialPagerActivity.IS_INITIAL_TUTORIAL, -1));
        TutorialPagerActivity tutorial = Robolectric.buildActivity(TutorialPagerActivity.class, tour).setup().get();
        assertEquals(View.GONE, tutorial.findViewById(R.id.getStartedBtn).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.skipBtn).getVisibility());
    }
}
