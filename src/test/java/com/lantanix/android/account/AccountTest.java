package com.lantanix.android.account;

import static com.lantanix.android.StandInServerRule.createUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.ui.LoginActivity;
import com.lantanix.android.ui.SettingsActivity;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.onboarding.ChoiceActivity;
import com.lantanix.android.ui.onboarding.CorporateLoginActivity;
import com.lantanix.android.ui.onboarding.CorporateWebLoginActivity;
import com.lantanix.android.ui.onboarding.EmailConfirmationActivity;
import com.lantanix.android.ui.onboarding.JoinFlowActivity;
import com.lantanix.android.ui.onboarding.MergeAccountActivity;
import com.lantanix.android.ui.onboarding.ResetPasswordFragment;
import com.lantanix.android.ui.onboarding.TOSFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    /**
     * Taken when JUnit builds the instance, which it does anew for each test, so this is always
     * the current sandbox's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void tutorialSeen() {
        // Stored with commit, which writes synchronously, so the flag is in place before any
        // screen of the test starts.
        Common.getSharedPreferences(app).edit().putBoolean(Common.SHOW_TUTORIAL, false).commit();
    }

    /** Runs the main looper until the app's callbacks from the server make done true. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before the timeout, so a condition that already holds returns at
        // once without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no answer in time");
            // Each pass runs whatever is due on the main looper, then sleeps 10 ms to leave time
            // for the server's answer.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private Intent nextStarted() throws InterruptedException {
        // Starts made from callbacks appear only after the looper runs, so this peeks without
        // consuming until one is recorded.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Consumes the oldest recorded start, so the next call sees the start after it.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Builds the screen the app started last, which must be of this type. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        return nextController(type).get();
    }

    /** As next, with the controller that can turn the screen. */
    private <T extends Activity> ActivityController<T> nextController(Class<T> type) throws InterruptedException {
        Intent intent = nextStarted();
        // Comparing class names makes a test fail here when the app started a different screen,
        // instead of building the wrong one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, and uses the started intent so
        // that its extras reach the screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Launches the app (logged out) and presses a button of the choice screen. */
    private void launchAndChoose(int button) throws InterruptedException {
        // Logged out, the splash screen is expected to start ChoiceActivity, which next checks.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(ChoiceActivity.class).findViewById(button).performClick();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void press(Activity screen, int button) {
        screen.findViewById(button).performClick();
    }

    private static AlertDialog dialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the record makes the next call wait for a dialog shown after this one, instead
        // of returning the same dialog again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void assertLandsOnFolders(String user) throws InterruptedException {
        // Only the class of the next start is checked; the folder screen itself is never built.
        assertEquals(FoldersActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(user, Common.getLoggedInUsername(app));
    }

    @Test
    public void aNewUserJoinsReadsTheTermsAndLogsIn() throws Exception {
        launchAndChoose(R.id.join_button);
        JoinFlowActivity join = next(JoinFlowActivity.class);

        TextView terms = join.findViewById(R.id.terms_of_service);
        assertEquals("By joining you agree to the Terms of Service", terms.getText().toString());
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        // Runs the fragment change that the span's click posted, so the terms fragment is attached
        // before its visibility is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(join.getFragmentManager().findFragmentByTag(TOSFragment.TAG).isVisible());
        // Back, as Activity.onBackPressed does it (Robolectric's shadow of it only finishes)
        assertTrue(join.getFragmentManager().popBackStackImmediate());

        type(join, R.id.join_first_name, "Ann");
        type(join, R.id.join_last_name, "Lee");
        type(join, R.id.join_email, "ann@example.com");
        type(join, R.id.join_password, "secret1");
        type(join, R.id.join_confirm_password, "secret1");
        // With all five fields valid, pressing the button sends the request; the confirmation
        // screen is started only after the answer.
        press(join, R.id.join_button);

        EmailConfirmationActivity confirmation = next(EmailConfirmationActivity.class);
        assertEquals("Your account has been created.", ShadowToast.getTextOfLatestToast());
        assertEquals("Your account ann@example.com is ready. Log in to start.",
                ((TextView) confirmation.findViewById(R.id.info_text_view)).getText().toString());
        press(confirmation, R.id.login_button);
        assertLandsOnFolders("ann@example.com");
    }

    @Test
    public void theJoinFormRefusesBadInputAndATakenAddressLeadsToLogIn() throws Exception {
        createUser("Bo", "Ray", "bo@example.com", "secret1");
        launchAndChoose(R.id.join_button);
        JoinFlowActivity join = next(JoinFlowActivity.class);
        Button joinButton = join.findViewById(R.id.join_button);
        type(join, R.id.join_first_name, "Bo");
        type(join, R.id.join_last_name, "Ray");
        type(join, R.id.join_password, "secret1");
        type(join, R.id.join_confirm_password, "secret2");
        EditText email = join.findViewById(R.id.join_email);
        email.setText("bo@example");
        email.requestFocus();
        // Moving focus away from the email field is what triggers its check here; setText alone is
        // not relied on to show the error.
        join.findViewById(R.id.join_confirm_password).requestFocus();
        assertEquals("Please enter a valid email address.", email.getError().toString());
        assertFalse(joinButton.isEnabled());

        email.setText("bo@example.com");
        email.requestFocus();
        join.findViewById(R.id.join_confirm_password).requestFocus();
        // The address is now valid, but the button stays disabled because the two passwords still
        // differ.
        assertFalse(joinButton.isEnabled());
        assertEquals("The passwords do not match.", ((EditText) join.findViewById(R.id.join_confirm_password)).getError().toString());

        type(join, R.id.join_confirm_password, "secret1");
        // type sets text without moving focus, so the button's state follows text changes:
        // emptying one field disables it again.
        type(join, R.id.join_last_name, "");
        assertFalse(joinButton.isEnabled());
        type(join, R.id.join_last_name, "Ray");
        assertTrue(joinButton.isEnabled());
        press(join, R.id.join_button);

        AlertDialog taken = dialog();
        assertEquals("An account with this email already exists", messageOf(taken));
        // Closed, the form joins again.
        taken.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the negative button posted, so the dialog is gone before the form is sent
        // again.
        ShadowLooper.idleMainLooper();
        press(join, R.id.join_button);
        taken = dialog();
        assertEquals("An account with this email already exists", messageOf(taken));
        // The positive button leads to the log-in screen with the taken address filled in.
        taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = next(LoginActivity.class);
        // Lets work the log-in screen posted during setup run before its email field is read.
        ShadowLooper.idleMainLooper();
        assertEquals("bo@example.com", ((EditText) login.findViewById(R.id.email_text)).getText().toString());
    }

    @Test
    public void aUserLogsInAndTheNameIsOfferedAgain() throws Exception {
        // A password with a space checks that it survives the round trip to the server and to
        // storage unchanged.
        createUser("Cy", "Doe", "cy@example.com", "pass word");
        launchAndChoose(R.id.login_button);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.email_text, "cy@example.com");
        type(login, R.id.password_text, "pass word");
        press(login, R.id.login_button);
        assertLandsOnFolders("cy@example.com");
        assertEquals("pass word", Common.getSecurePref(app, Common.SECURE_KEY_STR_PASSWORD));
        // The password can be read back through the secure preference, but the raw preference
        // under the same key holds no plain copy of it.
        assertFalse(Common.getSharedPreferences(app).getString(Common.SECURE_KEY_STR_PASSWORD, "").contains("pass word"));

        // The check after it shows that the last user name outlives this clearing and is offered
        // again.
        Common.logoutAndClearAllData(app, false);
        launchAndChoose(R.id.login_button);
        login = next(LoginActivity.class);
        assertEquals("cy@example.com", ((EditText) login.findViewById(R.id.email_text)).getText().toString());
    }

    @Test
    public void aWrongPasswordAndAnEmptyFieldGetTheirMessages() throws Exception {
        createUser("Di", "Fox", "di@example.com", "right");
        launchAndChoose(R.id.login_button);
        // The controller is kept so that the screen can be recreated while the request is under
        // way.
        ActivityController<LoginActivity> controller = nextController(LoginActivity.class);
        LoginActivity login = controller.get();
        type(login, R.id.email_text, "di@example.com");
        EditText password = login.findViewById(R.id.password_text);
        password.requestFocus();
        // Focus passes through the empty password field and leaves it, which runs its check and
        // shows the empty-password error.
        login.findViewById(R.id.email_text).requestFocus();
        assertEquals(app.getString(R.string.password_cannot_be_empty), password.getError().toString());
        assertFalse(login.findViewById(R.id.login_button).isEnabled());

        password.setText("wrong");
        // Turned while the server has not answered, the screen still shows the log-in under way.
        synchronized (rule.server) {
            press(login, R.id.login_button);
            // recreate destroys the screen and builds a new instance as a configuration change
            // does, so login now refers to the new one.
            login = controller.recreate().get();
            // The new instance must still show the request under way by keeping its button
            // disabled.
            assertFalse(login.findViewById(R.id.login_button).isEnabled());
        }
        AlertDialog failed = dialog();
        assertEquals("Login failed", shadowOf(failed).getTitle().toString());
        assertEquals("The email or password is incorrect", messageOf(failed));
        // The failed attempt must leave no logged-in user behind.
        assertFalse(Common.isLoggedIn(app));
    }

    @Test
    public void aForgottenPasswordIsResetAndTheMailedOneLogsIn() throws Exception {
        createUser("Ed", "Kim", "ed@example.com", "old pass");
        launchAndChoose(R.id.login_button);
        LoginActivity login = next(LoginActivity.class);
        press(login, R.id.forgot_password);
        // Lets the reset fragment added by the press attach, so that its email field can be found.
        ShadowLooper.idleMainLooper();
        type(login, R.id.email, "ed@example.com");
        press(login, R.id.reset_password_button);

        // The reset fragment's removal marks the server's answer; the toast is checked only after
        // that.
        waitFor(() -> login.getFragmentManager().findFragmentByTag(ResetPasswordFragment.TAG) == null);
        assertEquals("A new password has been sent to ed@example.com", ShadowToast.getTextOfLatestToast());
        type(login, R.id.email_text, "ed@example.com");
        type(login, R.id.password_text, rule.server.lastMail("ed@example.com").getString("password"));
        press(login, R.id.login_button);
        assertLandsOnFolders("ed@example.com");
    }

    @Test
    public void aResetNeedsAValidKnownEmail() throws Exception {
        launchAndChoose(R.id.login_button);
        LoginActivity login = next(LoginActivity.class);
        press(login, R.id.forgot_password);
        ShadowLooper.idleMainLooper();
        type(login, R.id.email, "ed@example");
        press(login, R.id.reset_password_button);
        // A malformed address gets the invalid-email dialog.
        assertEquals("Please enter a valid email address.", messageOf(dialog()));

        type(login, R.id.email, "nobody@example.com");
        press(login, R.id.reset_password_button);
        AlertDialog failed = dialog();
        assertEquals("Password reset failed", shadowOf(failed).getTitle().toString());
        assertEquals("There is no account with this email", messageOf(failed));
    }
    /** Lets the company's users (directory: email to password) sign in at the company page. */
    private void companySignIn(String domain, String email, String password) throws Exception {
        rule.server.state().getJSONArray("ssoDomains").put(domain);
        rule.server.state().getJSONObject("directory").put(email, password);
    }

    /**
     * What the web view does on the company page (Robolectric's WebView loads none): the page
     * finishes, its form posts the credentials, the server redirects to the completion page, and
     * the script the activity injects there hands that page's HTML to the activity's bridge.
     */
    private void signInOnTheCompanyPage(CorporateWebLoginActivity web, String email, String password) throws Exception {
        WebView webView = web.findViewById(R.id.webview);
        // Waits until the activity has asked its WebView to load the company page, then reports
        // that page finished to the activity's client, as a real view would.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String page = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, page);

        HttpURLConnection form = (HttpURLConnection) new URL(new URL(page), "/ypi/sso").openConnection();
        // With redirects turned off, the answer to the post keeps its Location header, which names
        // the completion page.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Location may be relative, so it is resolved against the page's URL.
        String complete = new URL(new URL(page), form.getHeaderField("Location")).toString();
        client.onPageStarted(webView, complete, null);
        // Reporting the completion page as started and then finished makes the client inject its
        // script, which shows up as a javascript: URL loaded into the view.
        client.onPageFinished(webView, complete);

        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLREADER.readSAMLHTML("));
        String html;
        // Fetches the completion page's HTML, which is what the injected script hands over.
        try (InputStream in = new URL(complete).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("HTMLREADER");
        Method read = bridge.getClass().getMethod("readSAMLHTML", String.class);
        // Lets reflection call the bridge method even when the bridge class is not public.
        read.setAccessible(true);
        read.invoke(bridge, html);
    }

    @Test
    public void aCompanyUserLogsInAtTheCompanyPageAndAgainWhenItExpires() throws Exception {
        companySignIn("acme.com", "zoe@acme.com", "company pass");
        launchAndChoose(R.id.login_button);
        press(next(LoginActivity.class), R.id.corporate_sso_button);
        CorporateLoginActivity corporate = next(CorporateLoginActivity.class);
        type(corporate, R.id.corporate_email, "zoe@acme.com");
        press(corporate, R.id.corporate_continue);
        // The company form accepts the directory password, and the activity ends on the folder
        // screen as that user.
        signInOnTheCompanyPage(next(CorporateWebLoginActivity.class), "zoe@acme.com", "company pass");
        assertLandsOnFolders("zoe@acme.com");

        JSONObject tokens = rule.server.state().getJSONObject("tokens");
        // Marks the first stored token as expired at time 0, so the next request made with it is
        // refused as expired.
        tokens.getJSONObject(tokens.keys().next()).put("expires", 0);
        // Opening settings makes the app use the expired token, and the app answers by starting
        // the company page again.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        CorporateWebLoginActivity again = next(CorporateWebLoginActivity.class);
        assertEquals("Your company log-in has expired. Please log in again.", messageOf(dialog()));
        signInOnTheCompanyPage(again, "zoe@acme.com", "company pass");
        // After the second sign-in the company page finishes itself, so the wait ends there.
        waitFor(again::isFinishing);
        // There are now two tokens: the expired one and the one from signing in again.
        assertEquals(2, tokens.length());
    }

    @Test
    public void anUnknownCompanyEmailGetsItsError() throws Exception {
        launchAndChoose(R.id.login_button);
        press(next(LoginActivity.class), R.id.corporate_sso_button);
        CorporateLoginActivity corporate = next(CorporateLoginActivity.class);
        type(corporate, R.id.corporate_email, "zoe@");
        press(corporate, R.id.corporate_continue);
        // An address with nothing after the @ is refused with a toast, not a dialog.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());

        type(corporate, R.id.corporate_email, "zoe@example.com");
        press(corporate, R.id.corporate_continue);
        // A well-formed address on a domain without company sign-in gets the log-in failed dialog.
        AlertDialog failed = dialog();
        assertEquals("Login failed", shadowOf(failed).getTitle().toString());
        assertEquals("There is no company sign-in for zoe@example.com", messageOf(failed));
    }

    @Test
    public void aPersonalAccountIsMergedIntoTheCompanyOne() throws Exception {
        createUser("Max", "Roe", "max@acme.com", "own pass");
        // The same address now has both a personal account and a company directory entry.
        companySignIn("acme.com", "max@acme.com", "company pass");
        launchAndChoose(R.id.login_button);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.email_text, "max@acme.com");
        type(login, R.id.password_text, "own pass");
        press(login, R.id.login_button);
        // Logging in with the personal password leads to the company page, because the address's
        // domain is a company one.
        signInOnTheCompanyPage(next(CorporateWebLoginActivity.class), "max@acme.com", "company pass");

        MergeAccountActivity merge = next(MergeAccountActivity.class);
        assertEquals("An account for max@acme.com already exists. Enter its password to link it to your company log-in.",
                ((TextView) merge.findViewById(R.id.merge_info)).getText().toString());
        assertEquals("max@acme.com", ((EditText) merge.findViewById(R.id.email_text)).getText().toString());
        type(merge, R.id.password_text, "wrong");
        press(merge, R.id.login_button);
        // Busy while linking, as the log-in screen is
        assertFalse(merge.findViewById(R.id.login_button).isEnabled());
        // dialog waits for the server's refusal of the wrong password.
        assertEquals("The email or password is incorrect", messageOf(dialog()));
        ShadowLooper.idleMainLooper();
        // The button comes back only after the looper runs the work that follows the failure.
        assertTrue(merge.findViewById(R.id.login_button).isEnabled());

        type(merge, R.id.password_text, "own pass");
        press(merge, R.id.login_button);
        assertLandsOnFolders("max@acme.com");
        assertTrue(rule.server.state().getJSONObject("accounts").getJSONObject("max@acme.com").getBoolean("sso"));
    }

    @Test
    public void loggingOutReturnsToTheChoiceScreenAndClosesTheUsersScreens() throws Exception {
        // Signs up and logs in through the operations rather than the screens, so the test starts
        // already logged in.
        rule.signUpAndLogIn("lou@example.com", "pass");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Logged in, the splash screen starts the folder screen, which is built from that intent,
        // then paused and stopped like a screen left behind another one.
        ActivityController<FoldersActivity> folders = Robolectric.buildActivity(FoldersActivity.class, nextStarted()).setup().pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(SettingsActivity.LOGOUT_ID);
        // Lets the menu action show its question before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", messageOf(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent choice = nextStarted();
        assertEquals(ChoiceActivity.class.getName(), choice.getComponent().getClassName());
        // The settings screen finishes at once and the app is logged out.
        assertTrue(settings.isFinishing());
        assertFalse(Common.isLoggedIn(app));
        // restart runs the stopped folder screen's restart, start and resume; it must be finishing
        // by then, because logout happened while it was stopped.
        assertTrue(folders.restart().get().isFinishing());
    }
}
