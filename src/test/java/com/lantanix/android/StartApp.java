package com.lantanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the README's start command, not a test: starts the server stand-in, logs in
 * the account given by -Dlantanix.user and -Dlantanix.password (signing it up first on the empty
 * stand-in), launches the manifest's launcher activity and follows the activities the app starts,
 * printing each screen it comes to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void run() throws Exception {
        String user = System.getProperty("lantanix.user");
        // Without the property no account is made, and the app starts logged out.
        if (user != null && !user.isEmpty()) {
            String password = System.getProperty("lantanix.password", "");
            StandInServerRule.createUser("First", "Last", user, password);
            System.out.println("log in as " + user + ": error " + StandInServerRule.login(user, password).getErrorCode());
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The loop ends when an activity starts nothing further; the cap of ten hops stops two
        // activities that start each other from running forever.
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Runs work posted during setup, so starts made from it are recorded before
            // getNextStartedActivity is asked.
            ShadowLooper.idleMainLooper();
            // An activity that finished itself during setup counts only as a hop, and its texts
            // are not printed.
            if (!activity.isFinishing()) {
                StringBuilder texts = new StringBuilder();
                collectTexts(activity.getWindow().getDecorView(), texts);
                System.out.println("screen: " + activity.getClass().getName() + "\n  title: " + activity.getTitle() + texts);
            }
            // Consumes the oldest start not yet taken; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /**
     * Walks the tree depth first and appends the text of each visible, non-empty TextView, which
     * includes buttons and edit fields; a hidden group hides its whole subtree, because the walk
     * returns before reaching its children.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  text: ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
