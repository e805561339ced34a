package com.lantanix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.ui.Passcode.PasscodeDialog;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.onboarding.ChoiceActivity;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPinRequiredByPolicyForcesThePasscodeSetupAndLogsOutWithoutOne() throws Exception {
        assertEquals(0, StandInServerRule.createUser("Ann", "Lee", "ann@example.com", "secret").getErrorCode());
        rule.server.state().getJSONObject("accounts").getJSONObject("ann@example.com").getJSONObject("policies")
                .put("PinRequiredPolicy", new JSONObject().put("value", true));
        // Login comes after the policy is written, so the session starts with the policy in place.
        assertEquals(0, StandInServerRule.login("ann@example.com", "secret").getErrorCode());

        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Your company requires a passcode for this app.", ShadowToast.getTextOfLatestToast());
        PasscodeDialog passcode = PasscodeTest.passcodeScreen(folders, PasscodeDialog.FLAG_ON_OFF);
        assertEquals("Choose a passcode", ((TextView) passcode.findViewById(R.id.passcode_title_label)).getText().toString());
        // Unlike the check screen, the setup screen can be left with back, and it returns
        // RESULT_CANCELED.
        passcode.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passcode).getResultCode());

        // The cancel result is handed to the folders screen directly, and leaving the setup
        // unfinished logs out.
        shadowOf(folders).receiveResult(passcode.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(Common.isLoggedIn(app));
        assertEquals(ChoiceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
