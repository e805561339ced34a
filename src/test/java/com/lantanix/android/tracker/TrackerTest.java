package com.lantanix.android.tracker;

import static com.lantanix.android.StandInServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ortiz.touch.TouchImageView;
import com.lantanix.android.Device;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.operation.SaveToFolderOperation;
import com.lantanix.android.service.SendService;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FileViewActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.send.DeviceFileSender;
import com.lantanix.android.ui.send.SendOperationData;
import com.lantanix.android.ui.send.WorkspaceFileSender;
import com.lantanix.android.ui.tracker.TrackerActivity;
import com.lantanix.android.ui.upload.SaveToFolderPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackerTest {
    /**
     * Bob has an account of his own. Carol is only an invited address.
     */
    private static final String ANN = "ann@example.com", BOB = "bob@example.com";

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Created by runSendService on first use and rebuilt only once it has stopped itself, so later
     * start commands reach the same running service.
     */
    private ServiceController<SendService> sendService;
    /**
     * Id of Ann's batch to Bob. The link test opens it.
     */
    private String annBatch;

    /** Sends a workspace file of the logged-in owner to one recipient through WorkspaceFileSender. */
    private void send(String owner, String to, String name, byte[] content, String password) throws Exception {
        // addFile puts the content into the owner's workspace at parent 0, and what it returns is
        // given to the send data as its file.
        SendOperationData data = new SendOperationData();
        data.addRecipient(to);
        data.addFile(rule.server.addFile(owner, 0, name, content));
        data.setPassword(password);
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts down on any result, errors included, and returns true.
        new WorkspaceFileSender().send(data, (batch, errCode, errDetails) -> {
            done.countDown();
            return true;
        });
        await(done);
    }

    /** The id of the batch sent last. */
    private String lastBatch() throws Exception {
        // Batch ids are numeric strings, compared here as longs. "10" therefore ranks above "9",
        // which plain string order would reverse.
        return Collections.max(rule.server.state().getJSONObject("batches").keySet(), Comparator.comparingLong(Long::parseLong));
    }

    /** Bob sends Ann a picture behind a password and takes Ann's file; Ann shares a folder with Carol. */
    @Before
    public void annAndBobSendEachOther() throws Exception {
        assertEquals(0, StandInServerRule.createUser("Bob", "Ray", BOB, "word").getErrorCode());
        rule.signUpAndLogIn(ANN, "pass");
        send(ANN, BOB, "budget.xls", new byte[40], null);
        // Read right after the send, before any other batch exists.
        annBatch = lastBatch();
        StandInServerRule.share(rule.server.addFolder(ANN, 0, "Plans"), List.of("carol@example.com"), SRTShare.Permission.READ_ONLY);

        StandInServerRule.login(BOB, "word");
        CountDownLatch taken = new CountDownLatch(1);
        // As Bob, saving Ann's batch is what the sent tile later reports as "Downloaded once". The
        // latch drops on any outcome.
        new SaveToFolderOperation(lastBatch(), 0, null, ex -> taken.countDown()).start();
        await(taken);
        // The password "sesame" is the one the received-batch tests enter.
        send(BOB, ANN, "photo.png", Device.redPng(), "sesame");
        StandInServerRule.login(ANN, "pass");
    }

    /** Closes the screens opened, as the app's static listeners outlive a test. */
    @After
    public void close() {
        // Only the controllers added to opened are ended. The splash and folders screens built by
        // openTracker are not in that list.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    /** From the start through the folders screen's drawer to the tracker. */
    private TrackerActivity openTracker() {
        // The splash screen's next activity is recorded, not launched, so the folders screen is
        // built from that intent.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((DrawerLayout) folders.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Idles for a second so the drawer is open before its tracker item is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        folders.findViewById(R.id.nav_item_tracker).performClick();
        // The drawer starts its pick once closed with startActivityIfNeeded, which Robolectric does not record.
        Intent tracker = ReflectionHelpers.getField(folders, "nextActivity");
        ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class, tracker).setup();
        opened.add(controller);
        assertEquals("Tracker", controller.get().getTitle());
        return controller.get();
    }

    /**
     * Same polling as in the sharing tests: the main looper runs in 10 ms steps until
     * expected.equals(reading), and the test fails after 15000 ms with the last reading.
     */
    private static void waitFor(Supplier<Object> shows, Object expected) {
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(shows.get())) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("not reached in time; shows " + shows.get());
        }
    }

    /** The list of the tab at this position (0 sent, 1 received). */
    private static ListView list(TrackerActivity tracker, int tab) {
        // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // tab's fragment is found by that tag.
        Fragment page = tracker.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return ((PullToRefreshListView) page.getView().findViewById(R.id.listView)).getRefreshableView();
    }

    /** The tiles of a list as the adapter draws them. */
    private static List<View> tiles(ListView list) {
        List<View> tiles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Only TrackerEvent items become tiles. Any other items the adapter holds are skipped,
            // and each tile is inflated without a convertView.
            if (list.getAdapter().getItem(i) instanceof TrackerEvent) tiles.add(list.getAdapter().getView(i, null, list));
        }
        return tiles;
    }

    /** The texts a view shows but its date header, joined by " | ". */
    private static String texts(View view) {
        // Hidden views and the date header count as empty, so dates never enter the strings. A
        // TextView gives its text, a group joins its children's non-empty texts, and the whole
        // tile reads, for example, "You sent 1 file to Bob Ray | budget.xls | Downloaded once".
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.header) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) texts.add(text);
        }
        return String.join(" | ", texts);
    }

    private static Set<String> shown(ListView list) {
        // Tiles are gathered as a set, so equal strings collapse and order does not matter.
        Set<String> shown = new HashSet<>();
        for (View tile : tiles(list)) shown.add(texts(tile));
        return shown;
    }

    /** What the tracker shows in place of its tabs (a batch's details or its password). */
    private static String details(TrackerActivity tracker) {
        // Idles first so that the fragment change posted by a tap has happened before the text is
        // read.
        ShadowLooper.idleMainLooper();
        return texts(tracker.findViewById(R.id.content_frame));
    }


    /** Hands the app's start commands to the send service as the system does. */
    private void runSendService() {
        // Idling first lets the app queue its start commands. The loop then takes each recorded
        // start and ignores services other than SendService.
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(SendService.class.getName())) continue;
            if (sendService == null || shadowOf(sendService.get()).isStoppedBySelf()) sendService = Robolectric.buildService(SendService.class, i).create();
            // Delivers the intent with flags 0 and start id 1.
            sendService.withIntent(i).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(View view) {
        // The four events are down, move, move and up. They carry times t, t+50, t+100 and t+150
        // and y positions 10, 40, 400 and 400, all at x 50.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 40, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
    }

    @Test
    public void theTrackerListsTheBatchesTheShareAndASendUnderWayThatAPullShowsSent() throws Exception {
        TrackerActivity tracker = openTracker();
        // The sent tab shows two tiles: the batch Bob saved, and Carol's pending invitation to
        // Plans.
        waitFor(() -> shown(list(tracker, 0)), Set.of("You sent 1 file to Bob Ray | budget.xls | Downloaded once",
                "You invited 1 person to a shared folder | Plans | carol@example.com has not joined yet"));
        TabHost tabs = tracker.findViewById(android.R.id.tabhost);
        assertEquals("SENT", texts(tabs.getTabWidget().getChildTabViewAt(0)));
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        // Tapping a tab moves the pager to that page.
        assertEquals(1, ((ViewPager) tracker.findViewById(R.id.pager)).getCurrentItem());
        waitFor(() -> shown(list(tracker, 1)), Set.of("Bob Ray sent you 1 file | Password protected | Not downloaded | View | Save"));
        tabs.getTabWidget().getChildTabViewAt(0).performClick();

        // A send under way, held while the connection is down, shows with its progress until it is sent.
        Device.connect(false);
        SendOperationData data = new SendOperationData();
        data.addRecipient(BOB);
        File big = new File(app.getCacheDir(), "film.mov");
        // Writes 4 << 20, which is 4,194,304 zero bytes, into a cache file that is sent from the
        // device.
        Files.write(big.toPath(), new byte[4 << 20]);
        data.addFile(big.getPath());
        new DeviceFileSender().send(data);
        runSendService();
        ListView list = list(tracker, 0);
        // A count of 3 means the two tiles plus the send's row, which comes first.
        waitFor(() -> list.getAdapter().getCount() == 3 ? texts(list.getChildAt(0)) : "", "Sending to bob@example.com 1 file");
        // The progress bar is kept so it can be checked after its row is gone.
        ProgressBar progress = list.getChildAt(0).findViewById(android.R.id.progress);
        Device.connect(true);
        runSendService();
        // Once the send finishes, its row leaves and the count falls back to 2, and the progress
        // bar it had shows some progress made.
        waitFor(() -> list.getAdapter().getCount(), 2);
        assertTrue(progress.getProgress() > 0);
        // The touches go to the list's parent, the pull-to-refresh view. After the refresh, the
        // finished send is listed as a third tile.
        pull((View) list.getParent());
        waitFor(() -> shown(list).contains("You sent 1 file to Bob Ray | film.mov | Not downloaded"), true);
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Types a password into the password screen and presses Continue. */
    private static EditText enter(TrackerActivity tracker, String password) {
        // The first idle lets the password screen appear, and the second lets the Continue click's
        // work run.
        ShadowLooper.idleMainLooper();
        EditText field = tracker.findViewById(R.id.password);
        field.setText(password);
        tracker.findViewById(R.id.continue_button).performClick();
        ShadowLooper.idleMainLooper();
        return field;
    }

    @Test
    public void aSentBatchShowsItsRecipientsAndAReceivedOneOpensWithItsPasswordAndAFileOfItOpens() throws Exception {
        TrackerActivity tracker = openTracker();
        // The wait counts distinct tile strings, so it proceeds once the two sent tiles have
        // loaded.
        waitFor(() -> shown(list(tracker, 0)).size(), 2);
        tiles(list(tracker, 0)).stream().filter(tile -> texts(tile).contains("budget.xls")).findFirst().get().performClick();
        // The size "40 B" comes from the 40-byte file sent in setup, and the .* stands for the
        // details between the recipient and the file.
        assertTrue(details(tracker).matches("From: ann@example.com \\| To: bob@example.com \\| .* \\| budget.xls \\| 40 B \\| This file never expires."));
        assertEquals("Sent 1 file", tracker.getActionBar().getTitle());
        // Back, as the framework's Activity.onBackPressed does (Robolectric's only finishes).
        tracker.getFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();

        ((TabHost) tracker.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> shown(list(tracker, 1)).size(), 1);
        tiles(list(tracker, 1)).get(0).performClick();
        // A tap on the locked received tile shows the password screen in place of the tabs.
        assertEquals("Bob Ray password-protected this file. | Get the password from Bob Ray. | Continue", details(tracker));
        assertEquals("Please enter the password.", enter(tracker, "").getError().toString());
        assertEquals("A password has no spaces.", enter(tracker, "a b").getError().toString());
        // The empty entry and the entry with a space are refused on the field. The toast after the
        // second one reads 2 attempts left.
        assertEquals("2 attempts left", ShadowToast.getTextOfLatestToast());
        EditText field = enter(tracker, "nope");
        // The wrong password's error arrives later, hence the wait, and the remaining attempts
        // drop to 1.
        waitFor(() -> String.valueOf(field.getError()), "The password is incorrect");
        assertEquals("1 attempt left", ShadowToast.getTextOfLatestToast());
        enter(tracker, "sesame");
        // The right password opens the batch details, with Save and Reply at the end.
        waitFor(() -> details(tracker).matches("From: bob@example.com \\| .* \\| photo.png \\| \\d+ B \\| This file never expires. \\| Save \\| Reply"), true);
        assertEquals("Received 1 file", tracker.getActionBar().getTitle());
        tracker.findViewById(R.id.replyButton).performClick();
        // Reply starts an activity whose EXTRA_INTENT holds the message, addressed to Bob.
        Intent reply = shadowOf(tracker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@example.com", reply.getData().getSchemeSpecificPart());
        assertEquals("Re: the files you sent me", reply.getStringExtra(Intent.EXTRA_SUBJECT));

        // The first child of container_file_view holds one view per file, and a tap on the first
        // opens the preview.
        ViewGroup files = (ViewGroup) ((ViewGroup) tracker.findViewById(R.id.container_file_view)).getChildAt(0);
        files.getChildAt(0).performClick();
        Intent intent = shadowOf(tracker).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FileViewActivity> preview = Robolectric.buildActivity(FileViewActivity.class, intent).setup();
        opened.add(preview);
        assertEquals("photo.png", preview.get().getActionBar().getTitle());
        Device.runDownloads();
        TouchImageView image = preview.get().findViewById(R.id.image_preview);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable, true);
        // With NATIVE graphics, the downloaded picture's first pixel is its real colour.
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        // Once the send has expired, the tracker shows its file dimmed, and a tap says so.
        rule.server.state().getJSONObject("batches").getJSONObject(lastBatch()).put("expires", System.currentTimeMillis() - 1000);
        TrackerActivity again = openTracker();
        ((TabHost) again.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> shown(list(again, 1)), Set.of("Bob Ray sent you 1 file | Password protected | Downloaded. Expired | Expired"));
        tiles(list(again, 1)).get(0).performClick();
        assertTrue(details(again).startsWith("Expired | From: bob@example.com"));
        files = (ViewGroup) ((ViewGroup) again.findViewById(R.id.container_file_view)).getChildAt(0);
        files.getChildAt(0).performClick();
        // A file of an expired batch answers with a toast instead of opening.
        assertEquals("This file has expired and cannot be downloaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkOpensABatchAndSavingAReceivedOnePutsItsFilesInTheChosenFolder() throws Exception {
        rule.server.addFolder(ANN, 0, "From Bob");
        // The manifest routes this link to the splash screen, which is checked before the link is
        // opened.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ht-cloud://open?batchId=" + annBatch));
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        // The splash screen hands the link on to the tracker, built here from the recorded intent.
        ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        opened.add(controller);
        TrackerActivity tracker = controller.get();
        waitFor(() -> details(tracker).matches("From: ann@example.com \\| To: bob@example.com \\| .* \\| budget.xls \\| 40 B \\| .*"), true);
        // Opening the linked batch also started the file preview.
        assertEquals(FileViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tracker.getFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();

        ((TabHost) tracker.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> shown(list(tracker, 1)).size(), 1);
        // Each get removes one recorded start for a result, so this loop empties the list and the
        // next start read is the picker's.
        while (shadowOf(tracker).getNextStartedActivityForResult() != null) { }
        // Save on a locked tile first asks for the password. After "sesame", the folder picker is
        // started for a result.
        tiles(list(tracker, 1)).get(0).findViewById(R.id.saveButton).performClick();
        enter(tracker, "sesame");
        waitFor(() -> shadowOf(tracker).peekNextStartedActivityForResult() != null, true);
        ShadowActivity.IntentForResult pick = shadowOf(tracker).getNextStartedActivityForResult();
        assertEquals(SaveToFolderPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        ActivityController<SaveToFolderPickerActivity> pickerController = Robolectric.buildActivity(SaveToFolderPickerActivity.class, pick.intent).setup();
        opened.add(pickerController);
        SaveToFolderPickerActivity picker = pickerController.get();
        assertEquals("Save to folder", picker.getActionBar().getTitle());
        ListView folders = picker.findViewById(R.id.listView);
        // Waits for three entries in the picker, then taps the one named From Bob to enter it.
        waitFor(() -> folders.getCount(), 3);
        for (int i = 0; i < folders.getCount(); i++) {
            if (((HTItem) folders.getItemAtPosition(i)).getName().equals("From Bob")) folders.performItemClick(folders.getChildAt(i), i, i);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("From Bob", picker.getActionBar().getTitle());
        Button save = picker.findViewById(R.id.positive_button);
        waitFor(save::isEnabled, true);
        assertEquals("Save here", save.getText().toString());
        save.performClick();
        // Saving finishes the picker.
        assertTrue(picker.isFinishing());

        // Robolectric does not deliver results on its own, so the picker's code and data are
        // handed to the tracker here.
        shadowOf(tracker).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> tracker.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview) != null, true);
        TextView toast = tracker.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
        assertEquals("The file was saved.", toast.getText().toString());
        // The toast's button opens the folders screen on the folder saved into, built from its
        // recorded intent.
        tracker.findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
        ActivityController<FoldersActivity> listing = Robolectric.buildActivity(FoldersActivity.class, shadowOf(tracker).getNextStartedActivity()).setup();
        opened.add(listing);
        ListView files = ((PullToRefreshListView) listing.get().findViewById(R.id.folder_content).findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> files.getCount() == 1 ? ((HTItem) files.getItemAtPosition(0)).getName() : "", "photo.png");
        assertEquals("From Bob", listing.get().getActionBar().getTitle());

        // A link to a send that does not exist says so.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ht-cloud://open?batchId=1"))).setup();
        ActivityController<TrackerActivity> unknown = Robolectric.buildActivity(TrackerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        opened.add(unknown);
        // The unknown batch's error appears as a dialog fragment tagged "dialog". The texts of the
        // message's parent give the title, the message and the button.
        waitFor(() -> unknown.get().getFragmentManager().findFragmentByTag("dialog") != null, true);
        Dialog error = ((DialogFragment) unknown.get().getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Error | This send was not found | OK", texts((View) error.findViewById(R.id.dialog_message).getParent()));
    }
}
