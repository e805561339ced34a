package com.lantanix.android.share;

import static com.lantanix.android.StandInServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.ortiz.touch.TouchImageView;
import com.lantanix.android.Device;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.db.SRTShareDBHelper;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.operation.RefreshSRTSharePageOperation;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FileViewActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.share.ShareComposerActivity;
import com.lantanix.android.ui.share.SharePickerActivity;
import com.lantanix.android.util.HTServerException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * These addresses act both as account emails and as the text that participant rows and toasts
     * show.
     */
    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";

    /**
     * The rule gives the tests the server field, whose state() JSON the tests read and edit
     * directly, and the static createUser, login and share calls.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of Ann's Plans folder, set in logIn. share() passes it to the server, and
     * String.valueOf(plans) is the key under "items" in the server state.
     */
    private long plans;

    /** Bob and Ann have accounts; Ann, whose policy lets her choose whether a share needs a login, is logged in. */
    @Before
    public void logIn() throws Exception {
        // An error code of 0 from the server means the account was made. Bob exists before any
        // share so that he can appear as Joined rather than Invited.
        assertEquals(0, StandInServerRule.createUser("Bob", "Ray", BOB, "word").getErrorCode());
        assertEquals(0, StandInServerRule.createUser("Ann", "Lee", ANN, "pass").getErrorCode());
        // This writes the policy straight into Ann's account in the server state before she logs
        // in, so her session gets it. The participants test then finds the login toggle unchecked
        // and still switchable.
        rule.server.state().getJSONObject("accounts").getJSONObject(ANN).getJSONObject("policies")
                .put("ShareVRIPolicy", new JSONObject().put("value", false).put("userOverride", true));
        assertEquals(0, StandInServerRule.login(ANN, "pass").getErrorCode());
        // addFolder returns the new folder's id.
        plans = rule.server.addFolder(ANN, 0, "Plans");
    }

    /**
     * Controllers in the order their screens were started. close ends each of them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Ends the screens, whose loaders would otherwise keep watching the next test's database. */
    @After
    public void close() {
        // Each screen goes through pause, stop and destroy in lifecycle order.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    /**
     * Polls the reading until expected.equals(reading), running the main looper for 10 ms on each
     * pass so that posted callbacks and loader results arrive. The comparison uses expected's
     * equals, so a List.of(...) matches an ArrayList with the same elements in the same order, and
     * an int expected such as 1 matches only a boxed Integer. After 15000 ms the test fails and
     * reports the last reading.
     */
    private static void waitFor(Supplier<Object> shows, Object expected) {
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(shows.get())) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("not reached in time; shows " + shows.get());
        }
    }

    /** From the start to the logged-in account's folders screen. */
    private FoldersActivity myFiles() {
        // Robolectric records the activity that the splash screen starts without launching it, so
        // the recorded intent is taken and the folders screen is built from it here.
        start(SplashActivity.class, new Intent(app, SplashActivity.class));
        return start(FoldersActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private FoldersActivity folders() {
        FoldersActivity folders = myFiles();
        AbsListView list = list(folders);
        // The reading stays null while the list is empty, so the wait continues until the first
        // row is Plans.
        waitFor(() -> list.getCount() > 0 ? ((HTItem) list.getItemAtPosition(0)).getName() : null, "Plans");
        return folders;
    }

    private static AbsListView list(Activity folders) {
        // The list sits inside a pull-to-refresh wrapper, and getRefreshableView returns the
        // AbsListView inside it.
        PullToRefreshAdapterViewBase<?> view = folders.findViewById(R.id.folder_content).findViewById(R.id.listView);
        return (AbsListView) view.getRefreshableView();
    }

    /** The folders screen, a long press on Plans and its Share action: the share screen. */
    private ShareComposerActivity shareFromFolders() {
        // Position 0 is Plans once folders() returns. The share action starts the composer, whose
        // recorded intent is built next.
        act(list(folders()), 0, R.id.share);
        return start(ShareComposerActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** A long press on the listed item at the position, then the action from its menu. */
    private static void act(AbsListView view, int position, int action) {
        // Calls the long-click listener directly with the row's view, passing the position as both
        // the position and the id.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position), position, position);
        // The long press puts the list into choice mode, and the AbsListView keeps that action
        // mode in its private field mChoiceActionMode. Its menu item is then invoked by id.
        ActionMode mode = ReflectionHelpers.getField(view, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
    }

    /** The participants listed, with their state and access as their rows show them. */
    private static List<String> participants(Activity share) {
        ListView view = share.findViewById(R.id.shared_list_view);
        List<String> rows = new ArrayList<>();
        // While the list is absent, hidden or has no adapter, the result is an empty list, so
        // waitFor keeps polling during loading or while a participant's own screen covers the
        // list. Passing null as convertView inflates a fresh row each time.
        for (int i = 0; view != null && view.isShown() && view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.main_text)).getText() + " " + ((TextView) row.findViewById(R.id.sub_text)).getText()
                    + " " + ((Spinner) row.findViewById(R.id.perm_spinner)).getSelectedItem());
        }
        return rows;
    }

    /** The folders listed: name, share type and whether the account may add to them. */
    private static List<String> kinds(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            HTFolder folder = (HTFolder) list.getAdapter().getItem(i);
            // Each entry reads as "name shareType canWrite", for example "Plans OWNED_SHARED
            // true".
            rows.add(folder.getName() + " " + folder.getShareType() + " " + folder.getPermissions().canWrite);
        }
        return rows;
    }

    private static Dialog inviteDialog() {
        // Waits until the latest dialog is showing, then checks its title to confirm it is the
        // invitation.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), true);
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals("Invite people", ((TextView) invite.findViewById(R.id.title)).getText().toString());
        return invite;
    }

    /**
     * The permission is a spinner position. In these tests, 0 and 1 give invitations the dialog
     * accepts, and 0 lists Bob as View only.
     */
    private static void invite(Dialog invite, String to, int permission) {
        ((EditText) invite.findViewById(R.id.send_to)).setText(to);
        ((Spinner) invite.findViewById(R.id.edit_permissions)).setSelection(permission);
        invite.findViewById(R.id.positive_button).performClick();
        // Runs the work the click posted, so that errors, toasts and requests are visible to the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFolderSharedFromTheDrawerListsBobWhoSeesTheShare() throws Exception {
        FoldersActivity folders = folders();
        ((DrawerLayout) folders.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Idles for a full second so the drawer is open before its item is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        folders.findViewById(R.id.nav_item_share).performClick();
        // The drawer starts its pick once closed with startActivityIfNeeded, which Robolectric does not record.
        Intent pick = ReflectionHelpers.getField(folders, "nextActivity");
        SharePickerActivity picker = start(SharePickerActivity.class, pick);
        Button share = picker.findViewById(R.id.positive_button);
        assertEquals("Share this folder", share.getText().toString());
        // Sharing stays off until a folder is chosen.
        assertFalse(share.isEnabled());
        ListView targets = picker.findViewById(R.id.listView);
        // Waits for Ann's one folder. The expected 1 is an Integer, matching the boxed getCount.
        waitFor(targets::getCount, 1);
        // Tapping the folder enters it: the title becomes Plans and the button turns on.
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Plans", picker.getActionBar().getTitle());
        assertTrue(share.isEnabled());
        share.performClick();

        ShareComposerActivity composer = start(ShareComposerActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Plans", ((TextView) composer.findViewById(R.id.directoryName)).getText().toString());
        // The composer opened from the picker shows the invitation dialog without a tap.
        Dialog invite = inviteDialog();
        ((EditText) invite.findViewById(R.id.edit_message)).setText("Have a look");
        invite(invite, BOB, 0);
        // Bob already has an account, so he is listed as Joined.
        waitFor(() -> participants(composer), List.of(BOB + " Joined View only"));
        assertEquals("Folder shared", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertEquals(0, StandInServerRule.login(BOB, "word").getErrorCode());
        // The latch drops only in onSuccess, so a failure leaves it at one and await cannot return
        // through it.
        CountDownLatch listed = new CountDownLatch(1);
        new RefreshSRTSharePageOperation(TrackerEvent.Direction.IN, new RefreshSRTSharePageOperation.RefreshCB() {
            @Override
            public void onSuccess() {
                listed.countDown();
            }

            @Override
            public void onFailure(HTServerException ex) {
            }
        }).start();
        await(listed);
        // The operation stores the fetched shares locally, and the IN shares are read back from
        // that database.
        SRTShare incoming = SRTShareDBHelper.getAllSRTShares(TrackerEvent.Direction.IN).get(0);
        assertEquals("Plans", incoming.getFolderName());
        assertEquals(ANN, incoming.getSharer().getEmail());
    }

    /** Ann shares Plans through the app's operation, as the screens do. */
    private void share(List<String> emails, SRTShare.Permission permission) throws Exception {
        // The share comes from Ann, who is logged in.
        StandInServerRule.share(plans, emails, permission);
    }

    /** Logs in as a participant, whose My files list Plans as Ann's, writeable or not; opens it. */
    private FoldersActivity openPlansAs(String who, String password, boolean writeable) throws InterruptedException {
        // The string has the form that kinds() produces for Plans when it is seen as another
        // owner's folder.
        return openPlans(who, password, "Plans SHARED_BY_OTHER_OWNER " + writeable);
    }

    /** Logs in, sees the folders listed as given, Plans first, and opens Plans, which holds red.png. */
    private FoldersActivity openPlans(String who, String password, String... rows) throws InterruptedException {
        assertEquals(0, StandInServerRule.login(who, password).getErrorCode());
        FoldersActivity folders = myFiles();
        AbsListView list = list(folders);
        // The rows must match in number, order and text.
        waitFor(() -> kinds(list), List.of(rows));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The list counts as open once its only item is red.png. Until then the reading is "", so
        // the wait goes on.
        waitFor(() -> list(folders).getCount() == 1 ? ((HTItem) list(folders).getItemAtPosition(0)).getName() : "", "red.png");
        return folders;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theParticipantsFindTheFolderAsAnnsAndOpenItsFilesWritableAsTheirAccessSays() throws Exception {
        // Trips shows an unshared folder of Ann's next to the shared one.
        rule.server.addFolder(ANN, 0, "Trips");
        rule.server.addFile(ANN, plans, "red.png", Device.redPng());
        assertEquals(0, StandInServerRule.createUser("Carol", "Day", CAROL, "abc").getErrorCode());
        // Bob gets read-only access and Carol gets read-and-edit, so their listings differ in the
        // final canWrite field.
        share(List.of(BOB), SRTShare.Permission.READ_ONLY);
        share(List.of(CAROL), SRTShare.Permission.READ_AND_EDIT);
        AbsListView anns = list(myFiles());
        // The owner sees Plans as OWNED_SHARED and still writeable.
        waitFor(() -> kinds(anns), List.of("Plans OWNED_SHARED true", "Trips PRIVATE true"));

        openPlansAs(CAROL, "abc", true);
        // Bob, who may only view, also opens the picture.
        FoldersActivity folders = openPlansAs(BOB, "word", false);
        // Opening red.png starts the preview, whose recorded intent is built next. runDownloads
        // then carries out the fetch that the preview asked for.
        list(folders).performItemClick(list(folders).getChildAt(0), 0, 0);
        FileViewActivity preview = start(FileViewActivity.class, shadowOf(app).getNextStartedActivity());
        Device.runDownloads();
        TouchImageView image = preview.findViewById(R.id.image_preview);
        // The reading is 0 until the drawable is a decoded bitmap. The NATIVE graphics mode makes
        // getPixel return the image's real colour.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) : 0, Color.RED);

        // Bob's Delete of Plans, the one action he is offered, only takes it out of his files.
        rule.server.addFolder(BOB, 0, "Notes");
        AbsListView bobs = list(myFiles());
        waitFor(() -> kinds(bobs), List.of("Notes PRIVATE true", "Plans SHARED_BY_OTHER_OWNER false"));
        // Position 1 is Plans, after Notes.
        act(bobs, 1, R.id.delete);
        ShadowLooper.idleMainLooper();
        // Confirms the deletion in its dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(() -> kinds(bobs), List.of("Notes PRIVATE true"));
        // Logging in again and listing afresh shows that the removal holds on the server, not only
        // in the list on screen.
        assertEquals(0, StandInServerRule.login(BOB, "word").getErrorCode());
        AbsListView again = list(myFiles());
        waitFor(() -> kinds(again), List.of("Notes PRIVATE true"));
        // Ann still has Plans and its picture, shared with Carol alone.
        openPlans(ANN, "pass", "Plans OWNED_SHARED true", "Trips PRIVATE true");
        // The only participant left, at index 0, is Carol, so Bob's deletion removed just his own
        // entry.
        assertEquals(CAROL, rule.server.state().getJSONObject("items").getJSONObject(String.valueOf(plans)).getJSONArray("participants").getJSONObject(0).getString("email"));
    }

    @Test
    public void anEmptyInvalidOwnOrKnownRecipientOrNoAccessChosenIsRefused() throws Exception {
        // Bob is a participant before the composer opens, so the duplicate check has someone to
        // match.
        share(List.of(BOB), SRTShare.Permission.READ_ONLY);
        ShareComposerActivity composer = shareFromFolders();
        waitFor(() -> participants(composer), List.of(BOB + " Joined View only"));
        composer.findViewById(R.id.invite_button_container).performClick();
        Dialog invite = inviteDialog();
        View ok = invite.findViewById(R.id.positive_button);
        EditText to = invite.findViewById(R.id.send_to);
        // Confirm stays disabled for an empty address, for blank text with access 1, and for a
        // valid address with spinner position 2.
        assertFalse(ok.isEnabled());
        to.setText("   ");
        ((Spinner) invite.findViewById(R.id.edit_permissions)).setSelection(1);
        assertFalse(ok.isEnabled());
        to.setText("carol@example.com");
        ((Spinner) invite.findViewById(R.id.edit_permissions)).setSelection(2);
        assertFalse(ok.isEnabled());

        // A malformed address is flagged on the field itself.
        invite(invite, "carol@", 1);
        assertEquals("Please enter valid e-mail addresses.", to.getError().toString());
        // Ann's own address is refused with a toast.
        invite(invite, ANN, 1);
        assertEquals("You cannot invite yourself.", ShadowToast.getTextOfLatestToast());
        // With a list of addresses that holds a known participant, the toast names that
        // participant and the field keeps the rest of the text. The dialog stays open, and the
        // server still has its single participant.
        invite(invite, "carol@example.com, " + BOB, 1);
        assertEquals("This folder is already shared with bob@example.com.", ShadowToast.getTextOfLatestToast());
        assertEquals("carol@example.com, ", to.getText().toString());
        assertTrue(invite.isShowing());
        assertEquals(1, rule.server.state().getJSONObject("items").getJSONObject(String.valueOf(plans)).getJSONArray("participants").length());

        // With the server out of reach, the screen stops loading and offers the invitation.
        rule.server.stop();
        ShareComposerActivity unreached = shareFromFolders();
        waitFor(() -> unreached.findViewById(R.id.invite_button).isShown(), true);
    }

    /** Taps the first participant: the participant's screen, once loaded. */
    private static void open(Activity composer) {
        ListView list = composer.findViewById(R.id.shared_list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The participant screen counts as loaded once content_panel exists and is shown.
        waitFor(() -> composer.findViewById(R.id.content_panel) != null && composer.findViewById(R.id.content_panel).isShown(), true);
    }

    @Test
    public void participantsAccessChangesTheyAreRemovedOrReinvitedAndTheLoginSwitchHolds() throws Exception {
        share(List.of(BOB, "carol@example.com"), SRTShare.Permission.READ_AND_EDIT);
        ShareComposerActivity composer = shareFromFolders();
        // Bob, who has an account, is Joined, and Carol, who has none, is Invited. Both have the
        // access that was shared.
        waitFor(() -> participants(composer), List.of(BOB + " Joined View and edit", "carol@example.com Invited View and edit"));
        ToggleButton login = composer.findViewById(R.id.toggle_button);
        assertFalse(login.isChecked());
        login.performClick();
        JSONObject folder = rule.server.state().getJSONObject("items").getJSONObject(String.valueOf(plans));
        // Waits for two things: the server item to record requiresLogin, and the toggle to be
        // enabled.
        waitFor(() -> folder.optBoolean("requiresLogin") && login.isEnabled(), true);

        open(composer);
        assertEquals("Bob Ray", ((TextView) composer.findViewById(R.id.user_email)).getText().toString());
        ImageView photo = composer.findViewById(R.id.user_image);
        // Bob is not in the address book: the default picture.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId(), R.drawable.ic_contact_picture);
        composer.findViewById(R.id.permission_read_only).performClick();
        // The access change is checked in the server's participant 0, which is Bob.
        waitFor(() -> folder.optJSONArray("participants").optJSONObject(0).optBoolean("readOnly"), true);
        // Home returns to the list. The reloaded rows show Bob's new access, and the toggle stays
        // checked.
        shadowOf(composer).clickMenuItem(android.R.id.home);
        waitFor(() -> participants(composer), List.of(BOB + " Joined View only", "carol@example.com Invited View and edit"));
        waitFor(() -> ((ToggleButton) composer.findViewById(R.id.toggle_button)).isChecked(), true);

        open(composer);
        // Removes Bob, who is first in the list.
        composer.findViewById(R.id.remove_participant).performClick();
        waitFor(() -> participants(composer), List.of("carol@example.com Invited View and edit"));

        open(composer);
        // Carol has only been invited, so her screen offers no removal.
        assertFalse(composer.findViewById(R.id.remove_participant).isShown());
        // The invitation goes again with the access just chosen, once the screen's own fetch of
        // the participants, which sets the choice afresh, is back.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        composer.findViewById(R.id.permission_read_only).performClick();
        waitFor(() -> folder.optJSONArray("participants").optJSONObject(0).optBoolean("readOnly"), true);
        TextView resend = composer.findViewById(R.id.invitation_status);
        assertEquals("The invitation has not been accepted yet. Tap to send it again.", resend.getText().toString());
        ((android.text.Spannable) resend.getText()).getSpans(0, resend.length(), android.text.style.ClickableSpan.class)[0].onClick(resend);
        waitFor(ShadowToast::getTextOfLatestToast, "Invitation sent again");

        ShareComposerActivity again = shareFromFolders();
        // A fresh composer shows what the server kept: Carol with read-only access and login still
        // required.
        waitFor(() -> participants(again), List.of("carol@example.com Invited View only"));
        assertTrue(((ToggleButton) again.findViewById(R.id.toggle_button)).isChecked());

        // Removed, Bob no longer finds Plans among his files.
        rule.server.addFolder(BOB, 0, "Notes");
        assertEquals(0, StandInServerRule.login(BOB, "word").getErrorCode());
        AbsListView bobs = list(myFiles());
        // With Bob removed, his listing holds only Notes.
        waitFor(() -> kinds(bobs), List.of("Notes PRIVATE true"));
    }
}
