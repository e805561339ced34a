/*
 * Checks two routes into analytics. A tap on the onboarding choice screen's tour button must reach
 * the tracking service's log. A direct trackEvent call must fill the caller's own parameter map
 * with the global parameters. The map is passed in empty and read back afterwards, so the test
 * relies on trackEvent adding its defaults to the very map it receives.
 */
package com.lantanix.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.ui.onboarding.ChoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void anEventOfTheAppReachesTheTrackingServicesWithTheGlobalParameters() {
        // Stored before the activity is built, so the choice screen reads the flag during setup;
        // commit writes it synchronously.
        Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Common.SHOW_TUTORIAL, false).commit();
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
        // Cleared after setup, so only log lines caused by the click are searched below.
        ShadowLog.clear();
        choice.findViewById(R.id.take_tour).performClick();
        boolean adobeGotIt = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdobeTrackingService.class.getSimpleName())) {
            // The OR accumulates over every line with that tag, so the check passes if any one
            // message matches exactly.
            adobeGotIt |= item.msg.equals("Tracking event: fre/launch");
        }
        assertTrue(adobeGotIt);

        Map<String, Object> parameters = new HashMap<String, Object>();
        AnalyticsManager.getInstance().trackEvent(Events.EVENT_SIGNUP, parameters);
        assertEquals(DefaultEventParametersProvider.APPLICATION_TYPE, parameters.get(DefaultEventParametersProvider.PARAM_APPLICATION_TYPE));
        assertEquals(Events.EVENT_SIGNUP, parameters.get(DefaultEventParametersProvider.PARAM_PAGER_DETAIL));
        assertEquals("3.1.0.1.902", parameters.get(DefaultEventParametersProvider.PARAM_APP_VERSION));
        // Nothing in this test logs in, so the status parameter is expected to hold the logged-out
        // value.
        assertEquals(DefaultEventParametersProvider.LOGGED_OUT_STATUS, parameters.get(DefaultEventParametersProvider.PARAM_USER_LOGGED_IN_STATUS));
    }
}
