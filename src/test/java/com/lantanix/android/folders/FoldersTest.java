/*
 * Exercises the folders screen under Robolectric against the rule's server, with the EVE account
 * signed up and logged in before each test. start goes from the splash screen to the
 * FoldersActivity it launches and keeps its controller. shown, names and showsNames read whichever
 * of the list or grid is visible and wait for its names to match, and select drives that view's
 * multi-choice action mode. The tests cover the drawer, refresh, sort, grid switch, subfolders and
 * offline reuse, the bottom bar and selection menus, and the create, rename, delete, link and move
 * actions, plus the debug screens.
 */
package com.lantanix.android.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.lantanix.android.Device;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.BottomActionBar;
import com.lantanix.android.ui.DbDebugActivity;
import com.lantanix.android.ui.FetchFoldersDebugActivity;
import com.lantanix.android.ui.SettingsActivity;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.folders.picker.MovePickerActivity;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.lantanix.android.ui.share.SharePickerActivity;
import com.lantanix.android.ui.tracker.TrackerActivity;
import com.lantanix.android.ui.upload.UploadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    /**
     * The account signed up and logged in before each test; server items are added under it.
     */
    private static final String EVE = "eve@example.com";

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the folders screen last built by start, used to hand it new intents.
     */
    private ActivityController<FoldersActivity> controller;

    @Before
    public void logIn() throws Exception {
        rule.signUpAndLogIn(EVE, "pass");
    }

    /** Runs the main looper until the condition holds, as the app's work ends on other threads. */
    private static void waitFor(BooleanSupplier condition, Supplier<Object> shows) {
        // Fails after 15 s of wall-clock time, putting shows' current value in the message. Each
        // round advances the main looper 10 ms, so posted and delayed work runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("not reached in time; shows " + shows.get());
        }
    }


    /** From the launcher with the logged-in account to the folders screen. */
    private FoldersActivity start() {
        // With a logged-in account, splash setup must start the folders screen; the assertion
        // below fails otherwise.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FoldersActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(FoldersActivity.class, intent).setup();
        return controller.get();
    }

    /** The list or grid the folders screen shows now. */
    private static AbsListView shown(Activity activity) {
        // Tries the list, then the grid, and returns the refreshable view of the first one shown;
        // it returns null when neither is shown.
        for (int id : new int[] {R.id.listView, R.id.gridView}) {
            PullToRefreshAdapterViewBase<?> view = activity.findViewById(R.id.folder_content).findViewById(id);
            if (view != null && view.isShown()) return view.getRefreshableView();
        }
        return null;
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        AbsListView view = shown(activity);
        // A null view yields an empty list rather than an exception.
        for (int i = 0; view != null && i < view.getAdapter().getCount(); i++) {
            names.add(((HTItem) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void showsNames(Activity activity, String... expected) {
        // Names must match in order, so sorting is checked too; on timeout the current names go
        // into the message.
        waitFor(() -> names(activity).equals(List.of(expected)), () -> names(activity));
    }


    /**
     * Device.ShadowStarts records activity starts, so each drawer entry's target can be read from
     * its started list.
     */
    @Test
    @Config(shadows = Device.ShadowStarts.class)
    public void theDrawerLeadsToEachPartOfTheApp() {
        FoldersActivity folders = start();
        // Map.of gives no fixed iteration order, so each round reopens the drawer from home rather
        // than relying on the previous entry.
        Map<Integer, Class<?>> entries = Map.of(R.id.nav_item_tracker, TrackerActivity.class, R.id.nav_item_send, SendComposerActivity.class,
                R.id.nav_item_share, SharePickerActivity.class, R.id.nav_item_upload, UploadActivity.class,
                R.id.nav_item_settings, SettingsActivity.class, R.id.nav_item_my_files, FoldersActivity.class);
        for (Map.Entry<Integer, Class<?>> entry : entries.entrySet()) {
            shadowOf(folders).clickMenuItem(android.R.id.home);
            Device.frames(folders);
            // After the home click, the title is expected to be the app's name.
            assertEquals("Lantanix", folders.getActionBar().getTitle());
            // Cleared so that index 0 is the start caused by this click.
            Device.ShadowStarts.started.clear();
            folders.findViewById(entry.getKey()).performClick();
            Device.frames(folders);
            // The my-files entry is included and starts FoldersActivity too.
            assertEquals(entry.getValue().getName(), Device.ShadowStarts.started.get(0).getComponent().getClassName());
        }
    }

    /** A finger drags the list or grid down from its top and lets go. */
    private static void pull(View view) {
        // All events share down time t and are 50 ms apart. At x 50: down at y 10, moves to 40 and
        // 400, and up at 400, a drag of 390 pixels.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 40, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
        }
    }

    @Test
    public void theWorkspaceListsRefreshesSortsSwitchesToGridOpensSubfoldersAndIsCached() throws Exception {
        // addFolder returns the new folder's id, used here as the parent of plan.txt.
        long projects = rule.server.addFolder(EVE, 0, "Projects");
        rule.server.addFile(EVE, projects, "plan.txt", new byte[3]);
        rule.server.addFile(EVE, 0, "a.txt", new byte[1]);

        FoldersActivity folders = start();
        // Projects is listed before the files in every order checked below.
        showsNames(folders, "Projects", "a.txt");
        assertEquals("My files", folders.getActionBar().getTitle());
        rule.server.addFile(EVE, 0, "b.txt", new byte[9]);
        // b.txt was added after the first load, so it only shows once the pull triggers a refresh.
        pull(folders.findViewById(R.id.listView));
        showsNames(folders, "Projects", "a.txt", "b.txt");

        folders.findViewById(R.id.sort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is invoked directly with the size item. b.txt (9 bytes) then
        // precedes a.txt (1 byte), so larger files come first while the folder stays on top.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.size));
        showsNames(folders, "Projects", "b.txt", "a.txt");
        folders.findViewById(R.id.sort).performClick();
        sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.name));
        // Choosing the name item restores alphabetical order.
        showsNames(folders, "Projects", "a.txt", "b.txt");

        folders.findViewById(R.id.folder_view_type_switch).performClick();
        // The switch replaces the list with the grid, which keeps the same listing and order.
        assertTrue(shown(folders) instanceof GridView);
        showsNames(folders, "Projects", "a.txt", "b.txt");
        AbsListView grid = shown(folders);
        // Position 0 is Projects; opening it lists its one file and titles the screen with the
        // folder's name.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        showsNames(folders, "plan.txt");
        assertEquals("Projects", folders.getActionBar().getTitle());
        // Home returns to the parent listing and its title.
        shadowOf(folders).clickMenuItem(android.R.id.home);
        showsNames(folders, "Projects", "a.txt", "b.txt");
        assertEquals("My files", folders.getActionBar().getTitle());
        folders.finish();

        // The next visit, with the server gone, shows the stored listing in the grid chosen before.
        rule.server.stop();
        // start builds a new controller and replaces the field, and this screen has no server to
        // load from.
        FoldersActivity again = start();
        assertTrue(shown(again) instanceof GridView);
        showsNames(again, "Projects", "a.txt", "b.txt");
    }

    /** Long-presses the first item and taps the others; the menu of the selection's action mode. */
    private static ActionMode select(Activity activity, String... names) {
        // Positions come from the adapter's names, so each item must be laid out as a child at its
        // position for getChildAt to return it.
        AbsListView view = shown(activity);
        for (int i = 0; i < names.length; i++) {
            int position = names(activity).indexOf(names[i]);
            if (i == 0) {
                // The long press on the first name starts the choice mode; later names are added
                // by ordinary taps.
                view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position), position, position);
            } else {
                view.performItemClick(view.getChildAt(position), position, position);
            }
        }
        // The action mode is read from AbsListView's private mChoiceActionMode field by
        // reflection.
        return ReflectionHelpers.getField(view, "mChoiceActionMode");
    }

    private static List<String> visibleActions(Menu menu) {
        List<String> visible = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Collects the resource entry names of visible items, in menu order.
            if (menu.getItem(i).isVisible()) visible.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(menu.getItem(i).getItemId()));
        }
        return visible;
    }

    @Test
    public void theBottomBarAndASelectionOfferTheActionsThatApply() throws Exception {
        rule.server.addFolder(EVE, 0, "Projects");
        rule.server.addFile(EVE, 0, "a.txt", new byte[1]);
        FoldersActivity folders = start();
        showsNames(folders, "Projects", "a.txt");
        BottomActionBar bar = folders.findViewById(R.id.bottom_bar);
        // With nothing selected, the create, upload, sort and view-switch actions are enabled and
        // the item actions are disabled.
        for (int action : new int[] {R.id.new_folder, R.id.upload, R.id.sort, R.id.folder_view_type_switch}) {
            assertTrue(folders.findViewById(action).isEnabled());
        }
        for (int action : new int[] {R.id.move, R.id.delete, R.id.rename, R.id.share}) {
            assertFalse(bar.getMenu().findItem(action).isEnabled());
        }

        ActionMode mode = select(folders, "a.txt");
        assertEquals("1 selected", mode.getTitle());
        assertEquals(List.of("send", "copy_link", "email_link", "move", "delete", "rename"), visibleActions(mode.getMenu()));
        // Idles the looper one second before checking that the bottom bar is gone while the mode
        // is active.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        mode.finish();
        // After finish, a new long press starts a fresh mode; a folder alone offers share but not
        // send or the link actions.
        mode = select(folders, "Projects");
        assertEquals(List.of("move", "delete", "rename", "share"), visibleActions(mode.getMenu()));
        // This long-presses a.txt while the folder's mode is still active; the mode then counts
        // both items and offers only move and delete.
        mode = select(folders, "a.txt");
        assertEquals("2 selected", mode.getTitle());
        assertEquals(List.of("move", "delete"), visibleActions(mode.getMenu()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mode.finish();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the mode ends and a second passes, the bottom bar shows again.
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /** The dialog showing now, once the app has put it up. */
    private static Dialog dialog() {
        // Idles first because the app posts the dialog; the latest dialog is then the one just put
        // up.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void nameAndPress(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void aNewFolderAppearsInTheFolderShown() throws Exception {
        FoldersActivity folders = start();
        // No items were added, so the listing is expected to be empty.
        showsNames(folders);
        folders.findViewById(R.id.new_folder).performClick();
        Dialog create = dialog();
        assertEquals("New folder", ((TextView) create.findViewById(R.id.title)).getText().toString());
        nameAndPress(create, "Projects");
        showsNames(folders, "Projects");
        // The dialog is dismissed after a successful create.
        assertFalse(create.isShowing());
    }

    @Test
    public void emptyOrInvalidNamesAreRefused() throws Exception {
        rule.server.addFile(EVE, 0, "a.txt", new byte[1]);
        FoldersActivity folders = start();
        showsNames(folders, "a.txt");
        folders.findViewById(R.id.new_folder).performClick();
        Dialog create = dialog();
        EditText name = create.findViewById(R.id.editText);
        View ok = create.findViewById(R.id.positive_button);
        // Each refused value disables the positive button as soon as it is typed: empty, only
        // spaces, or a name with /, ?, :, * or a double quote.
        for (String refused : new String[] {"", "   ", "a/b", "what?", "x:y", "a*", "say \"hi\""}) {
            name.setText(refused);
            // The refused text serves as the assertion message, naming the case that failed.
            assertFalse(refused, ok.isEnabled());
        }
        name.setText("Plans");
        assertTrue(ok.isEnabled());
        // Cancelled with the negative button, so the rename dialog below becomes the latest
        // dialog.
        create.findViewById(R.id.negative_button).performClick();

        // performIdentifierAction runs the selection's rename item without a tap.
        select(folders, "a.txt").getMenu().performIdentifierAction(R.id.rename, 0);
        Dialog rename = dialog();
        // The rename dialog starts with the full current name, extension included, and accepts it
        // unchanged.
        assertEquals("a.txt", ((EditText) rename.findViewById(R.id.editText)).getText().toString());
        assertTrue(rename.findViewById(R.id.positive_button).isEnabled());
        ((EditText) rename.findViewById(R.id.editText)).setText("a|b.txt");
        // A vertical bar is refused as well.
        assertFalse(rename.findViewById(R.id.positive_button).isEnabled());
    }

    @Test
    public void aRenamedFileOrFolderShowsItsNewName() throws Exception {
        rule.server.addFolder(EVE, 0, "Projects");
        rule.server.addFile(EVE, 0, "a.txt", new byte[1]);
        FoldersActivity folders = start();
        showsNames(folders, "Projects", "a.txt");

        select(folders, "a.txt").getMenu().performIdentifierAction(R.id.rename, 0);
        Dialog rename = dialog();
        assertEquals("Rename this file", ((TextView) rename.findViewById(R.id.title)).getText().toString());
        nameAndPress(rename, "notes");
        // Only the base name was typed; the file keeps its .txt extension, giving notes.txt.
        showsNames(folders, "Projects", "notes.txt");

        select(folders, "Projects").getMenu().performIdentifierAction(R.id.rename, 0);
        nameAndPress(dialog(), "Plans");
        // A folder takes the typed name as it stands.
        showsNames(folders, "Plans", "notes.txt");
    }

    @Test
    public void aDeletedItemOrSelectionIsGone() throws Exception {
        rule.server.addFolder(EVE, 0, "Projects");
        rule.server.addFile(EVE, 0, "a.txt", new byte[1]);
        rule.server.addFile(EVE, 0, "b.txt", new byte[1]);
        FoldersActivity folders = start();
        showsNames(folders, "Projects", "a.txt", "b.txt");

        select(folders, "a.txt").getMenu().performIdentifierAction(R.id.delete, 0);
        Dialog delete = dialog();
        // The title is singular for one file and plural for a mixed selection.
        assertEquals("Delete this file?", ((TextView) delete.findViewById(R.id.title)).getText().toString());
        delete.findViewById(R.id.positive_button).performClick();
        showsNames(folders, "Projects", "b.txt");

        select(folders, "Projects", "b.txt").getMenu().performIdentifierAction(R.id.delete, 0);
        delete = dialog();
        assertEquals("Delete these items?", ((TextView) delete.findViewById(R.id.title)).getText().toString());
        delete.findViewById(R.id.positive_button).performClick();
        showsNames(folders);
        // With nothing left, the list's empty-folder message shows.
        assertTrue(folders.findViewById(R.id.empty_dir_message_for_list).isShown());
    }

    @Test
    public void aFileLinkIsCopiedOrMailed() throws Exception {
        rule.server.addFile(EVE, 0, "photo.jpg", "picture".getBytes("UTF-8"));
        FoldersActivity folders = start();
        showsNames(folders, "photo.jpg");

        select(folders, "photo.jpg").getMenu().performIdentifierAction(R.id.copy_link, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is copied only after the app's work finishes, so this waits for the clipboard
        // to have content.
        waitFor(clipboard::hasPrimaryClip, () -> "no link");
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link is opened directly over HTTP and must yield the file's bytes.
        try (InputStream in = new URL(link).openStream()) {
            assertEquals("picture", new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals("Link copied to the clipboard", ShadowToast.getTextOfLatestToast());

        select(folders, "photo.jpg").getMenu().performIdentifierAction(R.id.email_link, 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, () -> "no mail");
        // The started activity's intent wraps the mail intent in EXTRA_INTENT; subject and body
        // are read from that inner intent.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A file for you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("photo.jpg"));
        // The body holds both the file name and the same link that was copied.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void aMovedItemShowsInItsNewFolder() throws Exception {
        rule.server.addFolder(EVE, 0, "Archive");
        rule.server.addFile(EVE, 0, "a.txt", new byte[1]);
        FoldersActivity folders = start();
        showsNames(folders, "Archive", "a.txt");

        select(folders, "a.txt").getMenu().performIdentifierAction(R.id.move, 0);
        // Move starts the picker for a result, and the picker is built from that intent.
        ShadowActivity.IntentForResult pick = shadowOf(folders).getNextStartedActivityForResult();
        MovePickerActivity picker = Robolectric.buildActivity(MovePickerActivity.class, pick.intent).setup().get();
        assertEquals("Move file", picker.getTitle());
        ListView targets = picker.findViewById(R.id.listView);
        // Two rows are expected; row 0 is Archive, since tapping it titles the picker Archive.
        waitFor(() -> targets.getCount() == 2, targets::getCount);
        // Disabled at the picker's top level, before any target folder is opened.
        assertFalse(picker.findViewById(R.id.positive_button).isEnabled());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Archive", picker.getActionBar().getTitle());
        Button moveHere = picker.findViewById(R.id.positive_button);
        assertEquals("Move here", moveHere.getText().toString());
        moveHere.performClick();
        // Pressing it sets the picker's result and finishes it.
        assertTrue(picker.isFinishing());

        // The picker's result code and data are handed to the folders screen by hand, as the test
        // runs both activities separately.
        shadowOf(folders).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The toast shows for 3.5 s of the looper's clock, which the wait for the listing advances.
        waitFor(() -> folders.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview) != null, () -> "no toast");
        TextView toast = folders.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
        assertEquals("File moved", toast.getText().toString());
        // The toast's button is fetched before the listing wait, which can advance the looper past
        // the toast's lifetime.
        View goThere = folders.findViewById(com.github.johnpersano.supertoasts.R.id.button);
        // a.txt has left the root listing.
        showsNames(folders, "Archive");
        goThere.performClick();
        // The go-there button starts FoldersActivity for Archive, and newIntent delivers that
        // intent to the running screen.
        Intent there = shadowOf(app).getNextStartedActivity();
        controller.newIntent(there);
        showsNames(folders, "a.txt");
        assertEquals("Archive", folders.getActionBar().getTitle());

        // Opened there anew and turned before the folder loaded, the screen shows it.
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks are captured instead of run, so the folder load is still pending when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<FoldersActivity> turned = Robolectric.buildActivity(FoldersActivity.class, there).setup().recreate();
        // reset restores the executor before the captured loads run on the test thread.
        ShadowPausedAsyncTask.reset();
        // Runs the loads queued by both the first and the recreated instance; the recreated screen
        // must still show a.txt.
        loads.forEach(Runnable::run);
        showsNames(turned.get(), "a.txt");
        // Torn down here because this controller is not kept in the field.
        turned.pause().stop().destroy();
    }

    /** The row of the preference with the key, clicked. */
    private static void clickPreference(PreferenceActivity activity, String key) {
        // Each item of the preference list is the Preference itself, so its key can be compared.
        ListView rows = activity.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
                // Clicks the first row whose key matches and returns; if none matches, fail
                // reports the key.
                rows.performItemClick(rows.getChildAt(i), i, i);
                return;
            }
        }
        fail(key);
    }

    @Test
    public void theDebugScreensWalkTheFoldersAndActOnTheDatabase() throws Exception {
        long projects = rule.server.addFolder(EVE, 0, "Projects");
        rule.server.addFolder(EVE, projects, "Drafts");
        // Widgets on this screen are found by position in the content view's tree: the button
        // first, then the levels and tree text views.
        FetchFoldersDebugActivity fetch = Robolectric.buildActivity(FetchFoldersDebugActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) fetch.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup page = (ViewGroup) screen.getChildAt(0);
        Button next = (Button) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
        TextView levels = (TextView) page.getChildAt(2);
        TextView tree = (TextView) page.getChildAt(3);
        // Each press fetches one more level, and the button is enabled again when the fetch ends.
        next.performClick();
        waitFor(next::isEnabled, levels::getText);
        assertEquals("1 levels retrieved.", levels.getText().toString());
        next.performClick();
        waitFor(next::isEnabled, levels::getText);
        // Each folder is on its own line, indented five spaces per level.
        assertEquals("     Projects\n          Drafts\n", tree.getText().toString());
        assertEquals("Finished. 1 successes, 0 failures.", ShadowToast.getTextOfLatestToast());

        DbDebugActivity db = Robolectric.buildActivity(DbDebugActivity.class).setup().get();
        clickPreference(db, DbDebugActivity.KEY_EXPORT_DB);
        // The toast text is the assertion message, and only its prefix is checked, since the
        // export path follows it.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("db exported to "));
        clickPreference(db, DbDebugActivity.KEY_CLEARDB);
        waitFor(() -> "Clear complete.".equals(ShadowToast.getTextOfLatestToast()), ShadowToast::getTextOfLatestToast);
        clickPreference(db, DbDebugActivity.KEY_REFRESH_SENT);
        // Refresh SENT opens a list dialog, and clicking item 0 starts the refresh.
        AlertDialog what = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(what).clickOnItem(0);
        waitFor(() -> "Refresh SENT Complete.".equals(ShadowToast.getTextOfLatestToast()), ShadowToast::getTextOfLatestToast);
    }
}
