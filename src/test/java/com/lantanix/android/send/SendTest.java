/*
 * Runs the send flow end to end against the rule's server. One account composes a send from the
 * folders screen, picks files and recipients and sets controls, and the recipient account's
 * received batches are read back over HTTP to check what arrived. logInAnn prepares both accounts
 * and the sender's type and send policies. Each test then opens the composer either from the
 * drawer, through the send mode picker, or from a file's Send action. Sends run in SendService,
 * which runService builds and starts by hand from the intents the app queued, so waitFor keeps
 * driving it until the server shows the batch.
 */
package com.lantanix.android.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.net.Uri;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.SendService;
import com.lantanix.android.ui.PaywallErrorDialog;
import com.lantanix.android.ui.iap.IAPProductsActivity;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.send.ControlPasswordFragment;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.lantanix.android.ui.send.SendModePickerActivity;
import com.lantanix.android.ui.send.WorkspacePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private static final String ANN = "ann@example.com", BOB = "bob@example.com";

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across runService calls so that later start commands reach the same instance until it
     * stops itself; it is null until the first SendService intent arrives.
     */
    private ServiceController<SendService> service;

    private FoldersActivity startFolders() {
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        return Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The drawer's Send entry: the composer it opens, and the send mode picked on the screen that asks for one. */
    private SendComposerActivity composeFromDrawer(FoldersActivity folders, int modeButton) {
        // onClickSend keeps the composer's intent in the nextActivity field rather than starting
        // it at once, so the intent is read from there.
        folders.onClickSend(null);
        Intent intent = ReflectionHelpers.getField(folders, "nextActivity");
        SendComposerActivity composer = Robolectric.buildActivity(SendComposerActivity.class, intent).setup().get();
        // Setting up the composer starts the send mode picker for a result; its intent is kept so
        // the picker's answer can be handed back.
        ShadowActivity.IntentForResult ask = shadowOf(composer).getNextStartedActivityForResult();
        SendModePickerActivity modes = Robolectric.buildActivity(SendModePickerActivity.class, ask.intent).setup().get();
        modes.findViewById(modeButton).performClick();
        assertTrue(modes.isFinishing());
        // The mode button's click finishes the picker, and its result code and intent are
        // delivered to the composer as the system would deliver them.
        shadowOf(composer).receiveResult(ask.intent, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        return composer;
    }

    private static void fill(Activity composer, String to, String message) {
        // A null argument leaves that field as it is, which keeps a message the composer filled
        // in; the send menu item is clicked either way.
        if (to != null) ((EditText) composer.findViewById(R.id.send_to)).setText(to);
        if (message != null) ((EditText) composer.findViewById(R.id.send_message)).setText(message);
        shadowOf(composer).clickMenuItem(R.id.action_send);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Hands the app's start commands to the send service as the system does. */
    private void runService() {
        // Idling first lets the app queue any start commands it posted to the main looper.
        ShadowLooper.idleMainLooper();
        // Drains the queue of started services; intents for other services are taken off the queue
        // and skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(SendService.class.getName())) continue;
            // A service that stopped itself is destroyed, and the next intent gets a new instance,
            // as a start command after a stop would.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) service = Robolectric.buildService(SendService.class, i).create();
            // Each intent goes to onStartCommand with flags 0 and start id 1, then the looper is
            // idled so the work it posts runs.
            service.withIntent(i).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails after 15000 ms of wall-clock time; each pass runs queued service commands and
        // advances the main looper by 10 ms, so both the service and the UI move between checks.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            runService();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("not reached in time");
        }
    }

    /** The server's answer to the account's GET of this path, e.g. its received batches. */
    private JSONObject ask(String email, String password, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rule.server.getUrl() + "/ypi/" + path).openConnection();
        // Basic authentication: the email and password are joined with a colon, encoded as UTF-8,
        // then as Base64.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // Statuses below 400 read the body and the others the error stream, so error answers are
        // parsed as JSON too and their code can be checked; a body that is not JSON throws
        // JSONException.
        return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONArray receivedByBob() {
        try {
            return ask(BOB, "word", "batches?kind=received").getJSONArray("batches");
        } catch (Exception e) {
            // Wrapped as unchecked so the call can sit inside a BooleanSupplier for waitFor, which
            // cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static Uri deviceFile(String name, String content) throws Exception {
        // Written into the app's cache directory, replacing any file of that name; its file Uri is
        // what the composer receives as a picked document.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** The device's address book, with Bob in it. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Built on whatever projection the app asks for; MatrixCursor.addRow throws
            // IllegalArgumentException unless that projection has exactly five columns, one for
            // each value in the row.
            MatrixCursor contacts = new MatrixCursor(projection);
            contacts.addRow(new Object[] {7, "Bob Ray", BOB, null, 70});
            return contacts;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the recipients' list with the field's + button and takes its entry at this position. */
    private static RecipientEditTextView pickRecipient(Activity composer, int position) {
        // The plus button opens the field's popup of recipients, and the idle lets its list fill
        // before the private mPopup is read.
        composer.findViewById(R.id.plus_button).performClick();
        RecipientEditTextView to = composer.findViewById(R.id.send_to);
        ShadowLooper.idleMainLooper();
        ListView list = ReflectionHelpers.<ListPopupWindow>getField(to, "mPopup").getListView();
        // The position counts every row of the popup list; when recent recipients are shown, row 0
        // is their heading, so the second send picks row 1.
        list.performItemClick(list.getChildAt(position), position, position);
        return to;
    }

    private static View page(Activity composer, int index) {
        // Finds the page by the tag FragmentPagerAdapter gives its fragments, built from the view
        // pager's id and the index; a page not created yet gives null, and getView then throws
        // NullPointerException.
        return composer.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index).getView();
    }

    /** The composer that the Send action of a file (budget.xls, the only item) opens from the folders screen. */
    private SendComposerActivity composeFromFile() throws Exception {
        // A 40-byte file in the account's root folder, id 0; the wait below needs it to be the
        // only item listed.
        rule.server.addFile(ANN, 0, "budget.xls", new byte[40]);
        FoldersActivity folders = startFolders();
        AbsListView files = ((PullToRefreshAdapterViewBase<?>) folders.findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> files.getCount() == 1);
        // The long click starts the list's choice action mode, which is kept in the private
        // mChoiceActionMode field; its Send item starts the composer.
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(files, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.send, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SendComposerActivity.class, intent).setup().get();
    }

    /**
     * Signs Bob and Ann up and logs Ann in, with her account's type and send policies on the server:
     * those given as policy id, value, userOverride and expiration in minutes, the others unset (the
     * app keeps the policies of the test before until the server names them).
     */
    private void logInAnn(String type, Object... policies) throws Exception {
        // Each account creation must report error code 0, and the recipient account exists before
        // the sender logs in.
        assertEquals(0, StandInServerRule.createUser("Bob", "Ray", BOB, "word").getErrorCode());
        assertEquals(0, StandInServerRule.createUser("Ann", "Lee", ANN, "pass").getErrorCode());
        JSONObject account = rule.server.state().getJSONObject("accounts").getJSONObject(ANN).put("type", type);
        // All four send policies are reset to value false and userOverride false with no
        // expiration, so no policy from the previous test carries over.
        for (String id : new String[] {"SendVRIPolicy", "SendFileExpirationPolicy", "SendReturnReceiptPolicy", "SendPasswordProtectPolicy"}) {
            account.getJSONObject("policies").put(id, new JSONObject().put("value", false).put("userOverride", false));
        }
        // Arguments come in fours: id, value, userOverride, expiration. For example,
        // SendFileExpirationPolicy, false, true, -1 leaves expiration off but lets the user turn
        // it on. A count not divisible by four throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < policies.length; i += 4) {
            account.getJSONObject("policies").put((String) policies[i], new JSONObject().put("value", policies[i + 1])
                    .put("userOverride", policies[i + 2]).put("expiration", policies[i + 3]));
        }
        assertEquals(0, StandInServerRule.login(ANN, "pass").getErrorCode());
        // What the log-in screen asks for after a log-in: the account's type among others.
        CountDownLatch info = new CountDownLatch(1);
        // The callback counts the latch down and await blocks until then, so the app holds the
        // account's type and policies before any screen opens.
        new UserInfoOperation().getUserInfo(info::countDown);
        StandInServerRule.await(info);
    }

    /** Types a password into the password dialog showing and sets it. */
    private static void setPassword(Activity composer, String password) {
        ShadowLooper.idleMainLooper();
        // The password dialog fragment is found by its class-name tag; the idle before it lets a
        // pending show complete.
        Dialog dialog = ((DialogFragment) composer.getFragmentManager().findFragmentByTag(ControlPasswordFragment.class.getName())).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
        dialog.findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The UTC day of a time so many days from now, at its end when asked. */
    private static String utcDay(int days, boolean endOfDay) {
        // Days are added in the default time zone; with endOfDay the hour is set to 23 local time,
        // and the result is that moment's date in UTC, so utcDay(2, false) is the UTC date two
        // days from now.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, days);
        if (endOfDay) time.set(Calendar.HOUR_OF_DAY, 23);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time.getTime());
    }

    private static AbsListView list(Activity picker) {
        return picker.findViewById(R.id.listView);
    }

    @Test
    public void twoDeviceFilesReachTheRecipientWithTheMessage() throws Exception {
        logInAnn("BAS");
        // Registered under the contacts authority, so the recipient field's contact lookups read
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ClipData picked = ClipData.newRawUri(null, deviceFile("plan.pdf", "a plan"));
        picked.addItem(new ClipData.Item(deviceFile("photo.jpg", "a photo")));

        FoldersActivity folders = startFolders();
        SendComposerActivity composer = composeFromDrawer(folders, R.id.button_choose_from_device);
        Intent chooser = shadowOf(composer).getNextStartedActivityForResult().intent;
        // The composer opens a chooser that wraps ACTION_GET_CONTENT; it is answered with both
        // files as ClipData.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(composer).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("2 files", text(composer.findViewById(R.id.send_files)));
        assertEquals("I sent you plan.pdf and 1 other file.", text(composer.findViewById(R.id.send_message)));
        assertEquals("Bob Ray <bob@example.com>, ", pickRecipient(composer, 0).getText().toString());
        fill(composer, null, "Both of them");
        assertTrue(composer.isFinishing());
        // The callback below fills this with the batch's latest progress: current bytes first,
        // then total.
        long[] progress = new long[2];
        // The send's start command is the one carrying a batch extra, and the callback is
        // registered for that batch before waitFor runs the service.
        Intent sending = shadowOf(app).getAllStartedServices().stream().filter(i -> i.hasExtra("batch")).findFirst().get();
        SendService.addBatchCallback((SendingBatch) sending.getParcelableExtra("batch"),
                new CallbackManager.ServiceCallback() {
                    public void onProgress(long now, long total) { progress[0] = now; progress[1] = total; }
                    public void onStateChanged(String uniqueId, CallbackManager.ServiceState newState) {}
                    public void onComplete(int errorCode, String errorMsg) {}
                    public void onAborted(int errorCode, String errorMsg) {}
                });

        waitFor(() -> receivedByBob().length() == 1);
        // The batch's progress adds up its files' bytes.
        assertArrayEquals(new long[] {13, 13}, progress);
        JSONObject batch = receivedByBob().getJSONObject(0);
        assertEquals(ANN, batch.getString("sender"));
        assertEquals("Both of them", batch.getString("message"));
        assertEquals(2, batch.getJSONArray("files").length());

        // The next send offers Bob among the recent recipients.
        SendComposerActivity next = composeFromDrawer(folders, R.id.button_choose_from_device);
        RecipientEditTextView to = pickRecipient(next, 1);
        assertEquals("Recent recipients", text(to.getAdapter().getView(0, null, null)));
        assertEquals(List.of(BOB), to.getEmailList());

        // An empty file picked with another is left out, of the message too.
        ClipData more = ClipData.newRawUri(null, deviceFile("blank.log", ""));
        more.addItem(new ClipData.Item(deviceFile("notes.md", "notes")));
        Intent moreResult = new Intent();
        moreResult.setClipData(more);
        shadowOf(next).receiveResult(shadowOf(next).getNextStartedActivityForResult().intent, Activity.RESULT_OK, moreResult);
        // blank.log has 0 bytes and notes.md has 5, so only notes.md counts.
        assertEquals("1 file", text(next.findViewById(R.id.send_files)));
        assertEquals("I sent you notes.md.", text(next.findViewById(R.id.send_message)));
    }

    @Test
    public void aWorkspaceFilePickedInItsFolderReachesTheRecipient() throws Exception {
        logInAnn("BAS");
        // addFolder returns the new folder's id, which becomes the parent of both files.
        long reports = rule.server.addFolder(ANN, 0, "Reports");
        rule.server.addFile(ANN, reports, "budget.xls", new byte[40]);
        rule.server.addFile(ANN, reports, "notes.txt", new byte[10]);

        SendComposerActivity composer = composeFromDrawer(startFolders(), R.id.button_choose_from_workspace);
        ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        WorkspacePickerActivity picker = Robolectric.buildActivity(WorkspacePickerActivity.class, pick.intent).setup().get();
        // At the top level the picker lists only the Reports folder, and clicking it opens the
        // folder.
        waitFor(() -> list(picker).getCount() == 1);
        list(picker).performItemClick(list(picker).getChildAt(0), 0, 0);
        // The wait ends once the folder's two files have replaced the folder entry.
        waitFor(() -> list(picker).getCount() == 2 && list(picker).getItemAtPosition(0) instanceof HTFile);
        // notes.txt picked, then budget.xls, then notes.txt dropped again.
        list(picker).performItemClick(list(picker).getChildAt(1), 1, 1);
        list(picker).performItemClick(list(picker).getChildAt(0), 0, 0);
        list(picker).performItemClick(list(picker).getChildAt(1), 1, 1);
        // Approving finishes the picker with its picks as the result; only budget.xls is still
        // picked, so the message names it alone.
        shadowOf(picker).clickMenuItem(R.id.action_approve);
        assertTrue(picker.isFinishing());
        shadowOf(composer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("I sent you budget.xls.", text(composer.findViewById(R.id.send_message)));
        fill(composer, BOB, "The budget");

        waitFor(() -> receivedByBob().length() == 1);
        JSONObject batch = receivedByBob().getJSONObject(0);
        assertEquals("The budget", batch.getString("message"));
        assertEquals("budget.xls", batch.getJSONArray("files").getJSONObject(0).getString("name"));
    }

    @Test
    public void anExpirationAndAPasswordGoWithTheSendAndAProControlOfAFreeAccountLeadsToThePaywall() throws Exception {
        // Ann may set an expiration, and her company recommends a password; she gives one.
        logInAnn("BAS", "SendFileExpirationPolicy", false, true, -1, "SendPasswordProtectPolicy", true, true, -1);
        SendComposerActivity composer = composeFromFile();
        assertEquals("1 file", text(composer.findViewById(R.id.send_files)));
        assertEquals("I sent you budget.xls.", text(composer.findViewById(R.id.send_message)));

        View expiration = page(composer, 0);
        expiration.findViewById(R.id.toggle_button).performClick();
        Spinner dates = expiration.findViewById(R.id.expirationDateSpinner);
        assertEquals(View.VISIBLE, dates.getVisibility());
        // The assertion at the end ties this entry to an expiry at the end of the next UTC day.
        dates.setSelection(2);
        ShadowLooper.idleMainLooper();

        composer.findViewById(102).performClick();
        View password = page(composer, 1);
        password.findViewById(R.id.toggle_button).performClick();
        // Once the password is set, the button for editing it becomes visible.
        setPassword(composer, "secret1");
        assertEquals(View.VISIBLE, password.findViewById(R.id.edit_password_btn).getVisibility());

        // Restricted access is not among the account's controls: its switch leads to the paywall and springs back;
        // the paywall leads to the plans.
        composer.findViewById(101).performClick();
        View restrict = page(composer, 2);
        assertEquals(View.VISIBLE, restrict.findViewById(R.id.pro_label).getVisibility());
        restrict.findViewById(R.id.toggle_button).performClick();
        // Advancing 100 ms lets the paywall dialog, tagged error, appear.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        DialogFragment paywall = (DialogFragment) composer.getFragmentManager().findFragmentByTag("error");
        assertTrue(paywall instanceof PaywallErrorDialog);
        assertEquals("Upgrade to Pro", text(paywall.getDialog().findViewById(R.id.title)));
        assertFalse(((ToggleButton) restrict.findViewById(R.id.toggle_button)).isChecked());
        paywall.getDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(IAPProductsActivity.class.getName(), shadowOf(composer).getNextStartedActivity().getComponent().getClassName());
        // A null message keeps the one the composer filled in.
        fill(composer, BOB, null);
        assertTrue(composer.isFinishing());

        waitFor(() -> receivedByBob().length() == 1);
        JSONObject batch = receivedByBob().getJSONObject(0);
        assertTrue(batch.getBoolean("requiresPassword"));
        assertTrue(batch.getString("expires"), batch.getString("expires").startsWith(utcDay(1, true)));
        // The recipient's request for the batch is read as JSON even when the status is an error,
        // and its code is compared with 359.
        assertEquals(359, ask(BOB, "word", "batches/" + batch.getString("id")).getInt("code"));
        // The batch as stored has vri false, so the switch that sprang back did not reach the
        // send.
        assertFalse(rule.server.state().getJSONObject("batches").getJSONObject(batch.getString("id")).getBoolean("vri"));
    }

    @Test
    public void aSendWithoutRecipientOrWithAnInvalidAddressIsRefused() throws Exception {
        logInAnn("BAS");
        SendComposerActivity composer = composeFromFile();
        EditText to = composer.findViewById(R.id.send_to);

        // Whitespace alone counts as empty; each refusal sets an error on the field and leaves the
        // composer open.
        fill(composer, "  ", null);
        assertEquals("This field cannot be empty.", to.getError().toString());
        // An address whose domain has no dot is refused, and so is a list in which any one entry
        // is invalid.
        fill(composer, "bob@example", null);
        assertEquals("Please enter valid e-mail addresses.", to.getError().toString());
        fill(composer, "Bob Ray <bob@example.com>, ann@", null);
        assertEquals("Please enter valid e-mail addresses.", to.getError().toString());
        assertFalse(composer.isFinishing());
        // No batch was created on the server.
        assertEquals(0, rule.server.state().getJSONObject("batches").length());
    }

    @Test
    public void controlsThatACompanyPolicySetsAndLocksHold() throws Exception {
        // userOverride false locks each control at value true; 2 * 24 * 60 is 2880 minutes, or two
        // days, which the expiry check reads as utcDay(2, false).
        logInAnn("ENT", "SendReturnReceiptPolicy", true, false, -1, "SendPasswordProtectPolicy", true, false, -1,
                "SendFileExpirationPolicy", true, false, 2 * 24 * 60);
        SendComposerActivity composer = composeFromFile();
        // Pages 0 and 3 show locked controls: on, disabled, without the Pro label, and with a
        // description that ends with the company notice.
        for (int index : new int[] {0, 3}) {
            ToggleButton forced = page(composer, index).findViewById(R.id.toggle_button);
            assertTrue(forced.isChecked());
            assertFalse(forced.isEnabled());
            assertEquals(View.GONE, page(composer, index).findViewById(R.id.pro_label).getVisibility());
            assertTrue(text(page(composer, index).findViewById(R.id.send_control_description)).endsWith(". Required by your company."));
        }
        assertFalse(page(composer, 0).findViewById(R.id.expirationDateSpinner).isEnabled());

        // The password is asked for before anything is sent.
        fill(composer, BOB, null);
        assertFalse(composer.isFinishing());
        setPassword(composer, "secret1");
        fill(composer, BOB, null);
        assertTrue(composer.isFinishing());

        waitFor(() -> receivedByBob().length() == 1);
        JSONObject batch = receivedByBob().getJSONObject(0);
        assertTrue(batch.getBoolean("requiresPassword"));
        assertTrue(batch.getString("expires"), batch.getString("expires").startsWith(utcDay(2, false)));
        // The return receipt that the policy forces is stored on the batch.
        assertTrue(rule.server.state().getJSONObject("batches").getJSONObject(batch.getString("id")).getBoolean("returnReceipt"));
    }
}
