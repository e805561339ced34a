package com.lantanix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.ui.Passcode.PasscodeDialog;
import com.lantanix.android.ui.SettingsActivity;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.onboarding.ChoiceActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the passcode screen that the activity asked for with the request code. */
    static PasscodeDialog passcodeScreen(Activity activity, int requestCode) {
        // Takes the activity most recently started for a result and checks its mode before
        // building it, so a screen opened in the wrong mode fails here.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A missing mode extra reads as 0.
        assertEquals(requestCode, intent.getIntExtra(PasscodeDialog.FLAG_MODE, 0));
        return Robolectric.buildActivity(PasscodeDialog.class, intent).setup().get();
    }

    /** Taps the digits on the passcode screen's keyboard. */
    static void type(PasscodeDialog passcode, String digits) {
        KeyboardView keyboard = passcode.findViewById(R.id.keyboardview);
        for (char digit : digits.toCharArray()) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                // The char is widened to its code, so the digit '1' matches a key whose first code
                // is 49.
                if (key.codes[0] == digit) {
                    // Aims at the centre of the key; a key at x 0 with width 100 is tapped at x
                    // 50.
                    float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                    long now = SystemClock.uptimeMillis();
                    // A down and an up at the same instant make a plain tap with no long press.
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        // Lets the main thread handle the taps for up to a second, so the caller's assertions see
        // the screen after the digits were taken.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static boolean lockBoxChecked(SettingsActivity settings) {
        // Reads the checkbox from the preference fragment shown in the content frame.
        return ((CheckBoxPreference) ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference(Common.Preferences.KEY_PASSCODE_LOCK)).isChecked();
    }

    @Test
    public void aPasscodeSetInSettingsIsAskedForAfterTimeAwayAndTurnsOff() throws Exception {
        rule.signUpAndLogIn("ann@example.com", "secret");
        ActivityController<SettingsActivity> controller = SettingsTest.openSettings();
        SettingsActivity settings = controller.get();
        SettingsTest.click(settings, Common.Preferences.KEY_PASSCODE_LOCK);
        PasscodeDialog passcode = passcodeScreen(settings, PasscodeDialog.FLAG_ON_OFF);
        TextView title = passcode.findViewById(R.id.passcode_title_label);
        assertEquals("Choose a passcode", title.getText().toString());
        type(passcode, "1234");
        assertEquals("Enter the passcode again", title.getText().toString());
        // The second entry confirms the first; matching codes finish the screen with RESULT_OK.
        type(passcode, "1234");
        assertTrue(passcode.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
        // The checkbox is read after the screen is paused and resumed, as on a return from the
        // passcode screen.
        controller.pause().resume();
        assertTrue(lockBoxChecked(settings));

        controller.pause().stop();
        // Thirty-one seconds pass on the shadow clock while the screen is stopped, and on its
        // return the passcode is asked for in check mode.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        controller.restart().start().resume();
        passcode = passcodeScreen(settings, PasscodeDialog.FLAG_CHECK);
        type(passcode, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());

        // With a passcode set, the same entry asks for the current code in on/off mode, and
        // entering it clears the stored passcode.
        SettingsTest.click(settings, Common.Preferences.KEY_PASSCODE_LOCK);
        passcode = passcodeScreen(settings, PasscodeDialog.FLAG_ON_OFF);
        assertEquals("Enter your passcode", ((TextView) passcode.findViewById(R.id.passcode_title_label)).getText().toString());
        type(passcode, "1234");
        assertFalse(Common.isSetPasscode(app));
        controller.pause().resume();
        assertFalse(lockBoxChecked(settings));
    }

    @Test
    public void aWrongPasscodeIsRefusedAndTheTriesThePolicyAllowsLogOut() throws Exception {
        rule.signUpAndLogIn("ann@example.com", "secret");
        // The policy allows three tries, and the login that follows happens after it is set on the
        // account.
        rule.server.state().getJSONObject("accounts").getJSONObject("ann@example.com").getJSONObject("policies")
                .put("PinMaxAttemptsPolicy", new JSONObject().put("value", 3));
        assertEquals(0, StandInServerRule.login("ann@example.com", "secret").getErrorCode());
        Common.setPasscode(app, "1234");
        // The passcode is stored directly and an hour passes, so the next start asks for it.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        PasscodeDialog passcode = passcodeScreen(folders, PasscodeDialog.FLAG_CHECK);
        TextView message = passcode.findViewById(R.id.passcode_message_label);
        // Back does not close the check screen, so it cannot be skipped.
        passcode.onBackPressed();
        assertFalse(passcode.isFinishing());
        type(passcode, "1111");
        // Three tries allowed, one used, so 2 are left; after the second wrong code 1 is left, and
        // the third finishes the screen with KILL_APP.
        assertEquals("Wrong passcode. Attempts left: 2", message.getText().toString());
        type(passcode, "2222");
        assertEquals("Wrong passcode. Attempts left: 1", message.getText().toString());
        assertFalse(passcode.isFinishing());
        type(passcode, "3333");
        assertTrue(passcode.isFinishing());
        assertEquals(Common.Passcode.KILL_APP, shadowOf(passcode).getResultCode());

        // The result is handed to the folders screen directly, which logs out and opens the choice
        // screen.
        shadowOf(folders).receiveResult(passcode.getIntent(), Common.Passcode.KILL_APP, null);
        assertFalse(Common.isLoggedIn(app));
        assertEquals(ChoiceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
