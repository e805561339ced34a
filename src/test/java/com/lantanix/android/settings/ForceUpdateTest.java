package com.lantanix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aVersionTheServerForcesShowsTheUpdateDialog() throws Exception {
        rule.signUpAndLogIn("ann@example.com", "secret");
        rule.server.state().put("update", new JSONObject().put("newestVersion", "9.0").put("lastForcedVersion", "9.0"));

        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        // The splash screen starts the folders screen during setup, so its intent is taken now,
        // before the wait.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Polls every 10 ms for up to 15000 ms of wall time; a null preference means the answer
        // has not been stored yet, and running out of time fails the test.
        for (long end = System.currentTimeMillis() + 15000; Common.getPrefLastForcedVersion(app) == null; Thread.sleep(10)) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
        }
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, next).setup().get();
        DialogFragment update = (DialogFragment) folders.getFragmentManager().findFragmentByTag("forceUpdate");
        assertEquals("Update required", ((TextView) update.getDialog().findViewById(R.id.title)).getText().toString());
        update.getDialog().findViewById(R.id.positive_button).performClick();
        // Runs the work the click posted to the main thread before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.lantanix.android", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(folders.isFinishing());
    }
}
