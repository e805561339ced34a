/*
 * Exercises file uploads end to end under Robolectric against the server run by StandInServerRule.
 * Device files are written to external storage and handed to the app as storage document URIs.
 * Screens are built and clicked as a user would, while runService delivers started service intents
 * to one upload service instance. waitFor alternates runService and the main looper until a
 * condition holds or fifteen seconds pass. Gate blocks one upload at a chosen progress report so
 * screens can be checked mid-transfer, then releases it. The tests cover two picked files
 * uploading into a folder, a cancel plus a resume after the connection drops, and files shared
 * from another app before log-in.
 */
package com.lantanix.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.lantanix.android.Common;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.Device;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.UploadService;
import com.lantanix.android.ui.LoginActivity;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.onboarding.ChoiceActivity;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.lantanix.android.ui.upload.UploadActivity;
import com.lantanix.android.ui.upload.UploadFolderPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String ANN = "ann@example.com";
    /**
     * Authority of the storage documents provider registered before each test; deviceFile builds
     * its document URIs under it.
     */
    private static final String DOCUMENTS = "com.android.externalstorage.documents";

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running upload service, or null while none runs; only runService creates and destroys
     * it.
     */
    private ServiceController<UploadService> service;

    /** The system's storage documents provider, whose documents the file picker and file managers hand out. */
    @Before
    public void storageDocuments() {
        // Registers a provider for the documents provider interface with this authority, so a
        // package manager query for that interface finds it.
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = DOCUMENTS;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    /** A file in the device's Download folder and its storage document. */
    private static Uri deviceFile(String name, int size) throws Exception {
        // The document id primary:Download/name mirrors this path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        // Each byte holds its index cast to byte, a repeating 256-byte pattern; offset 300 holds
        // 44. A whole-file comparison therefore notices bytes placed at the wrong offset.
        for (int i = 0; i < size; i++) content[i] = (byte) i;
        Files.write(file.toPath(), content);
        return DocumentsContract.buildDocumentUri(DOCUMENTS, "primary:Download/" + name);
    }

    /** Hands the app's start commands to the upload service as the system does: one instance, made anew after it stopped itself. */
    private void runService() {
        while (true) {
            // Idling first lets work posted to the main looper run, including a stopSelf, before
            // the stopped check.
            ShadowLooper.idleMainLooper();
            // A service that stopped itself is destroyed and dropped, so the next start intent
            // builds a fresh instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent i = shadowOf(app).getNextStartedService();
            // Loops until no started service is queued; starts meant for other services are
            // skipped.
            if (i == null) return;
            if (!i.getComponent().getClassName().equals(UploadService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(UploadService.class, i).create();
            // Every command is delivered with flags 0 and start id 1.
            service.withIntent(i).startCommand(0, 1);
        }
    }

    /** Runs the main looper and the upload service until the condition holds. */
    private void waitFor(BooleanSupplier condition, Object shows) {
        // The shows argument is evaluated when waitFor is called, so the failure message reports
        // the state from before the wait, not at the timeout.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            runService();
            // Each pass idles the main looper for 10 ms of looper time before checking the
            // condition again.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("not reached in time; shows " + shows);
        }
    }

    /** Holds the upload that starts item-th, at its calls-th progress report, until opened: it stays under way meanwhile. */
    static class Gate implements CallbackManager.ServiceCallback {
        /**
         * reached opens once the held report arrives; open is released by the test to let that
         * upload continue.
         */
        final CountDownLatch reached = new CountDownLatch(1), open = new CountDownLatch(1);
        /**
         * Ids that entered TRANSFERRING. Its size numbers uploads as they start, so item 1 means
         * the first upload to start.
         */
        final Set<String> started = ConcurrentHashMap.newKeySet();
        final int item;
        /**
         * Reports left to count before holding. Reports arriving while the started count differs
         * from item are not counted. Once past zero it goes negative, so the gate never holds
         * twice.
         */
        int calls;

        Gate(int item, int calls) {
            this.item = item;
            this.calls = calls;
            // Registration happens on construction, so a gate must be made before the uploads it
            // watches begin.
            UploadService.addQueueCallback(this);
        }

        @Override
        public void onProgress(long progress, long total) {
            // Gate(2, 40) ignores reports while one upload has started, then blocks the calling
            // thread on the 40th report that arrives once two have.
            if (started.size() == item && --calls == 0) {
                reached.countDown();
                try {
                    open.await();
                } catch (InterruptedException e) {
                    // The callback signature allows no checked exception, so an interrupt is
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onStateChanged(String uniqueId, CallbackManager.ServiceState newState) {
            if (newState == CallbackManager.ServiceState.TRANSFERRING) started.add(uniqueId);
        }

        @Override
        public void onComplete(int errorCode, String errorMsg) {
        }

        @Override
        public void onAborted(int errorCode, String errorMsg) {
        }
    }

    private static AbsListView list(Activity folders) {
        // Finds the pull-to-refresh view inside the folder content and returns the list it wraps.
        PullToRefreshAdapterViewBase<?> view = folders.findViewById(R.id.folder_content).findViewById(R.id.listView);
        return view.getRefreshableView();
    }

    /** Each row of the folder shown: its name and the subtitle that shows. */
    private static List<String> rows(Activity folders) {
        List<String> rows = new ArrayList<>();
        AbsListView list = list(folders);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView subtitle = row.findViewById(R.id.subtitle_text);
            // A row reads as name, space, then the subtitle only if it is shown, so a hidden
            // subtitle gives "name ". Only laid-out children are read.
            rows.add(((TextView) row.findViewById(R.id.name_text)).getText() + " " + (subtitle.isShown() ? subtitle.getText() : ""));
        }
        return rows;
    }

    /** Waits until the folder shown has these rows, each beginning so. */
    private void shows(Activity folders, String... expected) {
        waitFor(() -> {
            List<String> shown = rows(folders);
            // Prefixes are compared only when the counts already match; otherwise the final size
            // check fails.
            for (int i = 0; i < expected.length && shown.size() == expected.length; i++) {
                if (!shown.get(i).startsWith(expected[i])) return false;
            }
            return shown.size() == expected.length;
        }, rows(folders));
    }

    private View row(Activity folders, String name) {
        // After the wait a child with that exact name exists, so the unbounded search below stops
        // at it.
        waitFor(() -> rows(folders).stream().anyMatch(r -> r.startsWith(name + " ")), rows(folders));
        AbsListView list = list(folders);
        for (int i = 0; ; i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString().equals(name)) return list.getChildAt(i);
        }
    }

    /** The file picker that the screen opened answers with the files picked. */
    private static void pick(Activity screen, Uri... files) {
        // Takes the chooser that the screen started for result; the intent it wraps must ask for
        // content.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The first file seeds the clip data and the rest are added as items, so at least one file
        // must be given.
        ClipData picked = ClipData.newRawUri(null, files[0]);
        for (int i = 1; i < files.length; i++) picked.addItem(new ClipData.Item(files[i]));
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivered as RESULT_OK with clip data, the way a multi-select picker answers.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
    }

    /** The upload screen's folder picker: opens the folder (null: stays at the top) and presses Upload. */
    private void pickFolder(UploadActivity upload, String folder) {
        ShadowActivity.IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
        UploadFolderPicker picker = Robolectric.buildActivity(UploadFolderPicker.class, asked.intent).setup().get();
        assertEquals("Choose a folder", picker.getActionBar().getTitle());
        if (folder != null) {
            ListView folders = picker.findViewById(R.id.listView);
            // Waits for the folder list to load and opens its first row, whose name must then
            // become the title. The folder asked for must therefore be listed first.
            waitFor(() -> folders.getChildCount() > 0, folders.getChildCount());
            folders.performItemClick(folders.getChildAt(0), 0, 0);
            waitFor(() -> folder.equals(picker.getActionBar().getTitle()), picker.getActionBar().getTitle());
        }
        Button press = picker.findViewById(R.id.positive_button);
        assertEquals("Upload", press.getText().toString());
        press.performClick();
        assertTrue(picker.isFinishing());
        // Passes the picker's result code and intent back to the upload screen as its result.
        shadowOf(upload).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }


    /** The screen that the launcher opens for the intent. */
    private Intent launch(Intent intent) {
        // Unlike StartTest's launch, this one does not require the splash screen to finish.
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }


    @Test
    @Config(shadows = Device.ShadowStarts.class)
    public void twoPickedDeviceFilesUploadIntoThePickedFolderWithProgress() throws Exception {
        rule.signUpAndLogIn(ANN, "pass");
        rule.server.addFolder(ANN, 0, "Reports");
        ActivityController<FoldersActivity> controller = Robolectric.buildActivity(FoldersActivity.class,
                launch(new Intent(app, SplashActivity.class))).setup();
        FoldersActivity folders = controller.get();
        // Opens navigation through the home item, then the upload entry.
        shadowOf(folders).clickMenuItem(android.R.id.home);
        Device.frames(folders);
        folders.findViewById(R.id.nav_item_upload).performClick();
        Device.frames(folders);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, Device.ShadowStarts.started.get(0)).setup().get();
        assertEquals("Upload", upload.getActionBar().getTitle());
        ((Button) upload.findViewById(R.id.upload_picker_button)).performClick();
        pick(upload, deviceFile("notes.txt", 5), deviceFile("photo.jpg", 70000));
        // Holds the first upload to start at its first progress report. It is made before the
        // folder is picked so the gate sees both uploads begin.
        Gate gate = new Gate(1, 1);
        pickFolder(upload, "Reports");
        assertTrue(upload.isFinishing());

        // Hands the upload screen's next start to the existing folders screen as a new intent,
        // which then shows Reports.
        controller.newIntent(shadowOf(upload).getNextStartedActivity());
        waitFor(() -> gate.reached.getCount() == 0 && rows(folders).size() == 2, rows(folders));
        assertEquals("Reports", folders.getActionBar().getTitle());
        // While held, notes.txt shows no subtitle but a visible progress bar, and photo.jpg waits
        // as Uploading….
        assertEquals(List.of("notes.txt ", "photo.jpg Uploading…"), rows(folders));
        assertEquals(View.VISIBLE, row(folders, "notes.txt").findViewById(R.id.progress).getVisibility());
        assertEquals("Uploading", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        gate.open.countDown();
        // Sizes are in units of 1024: 5 bytes reads 5 B, and 70000 / 1024 = 68.36 reads 68.4 KB.
        shows(folders, "notes.txt 5 B, ", "photo.jpg 68.4 KB, ");
    }

    /** Loses or regains the connection as the system tells it, and lets the upload service act on it. */
    private void connect(boolean connected) {
        // Runs the service afterwards so any start that the connectivity change causes is handled.
        Device.connect(connected);
        runService();
    }

    /** How much of the file's upload the server holds (-1: none open). */
    private long serverOffset(String name) {
        // Scans the server's uploads by id and returns the offset of the first whose name matches.
        JSONObject uploads = rule.server.state().optJSONObject("uploads");
        for (Iterator<String> ids = uploads.keys(); ids.hasNext(); ) {
            JSONObject upload = uploads.optJSONObject(ids.next());
            if (upload.optString("name").equals(name)) return upload.optLong("offset");
        }
        return -1;
    }

    @Test
    public void aCancelledUploadIsDroppedAndAPausedOneResumesWhereItStoppedAndEndsWhole() throws Exception {
        rule.signUpAndLogIn(ANN, "pass");
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, launch(new Intent(app, SplashActivity.class))).setup().get();
        folders.findViewById(R.id.upload).performClick();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // first holds draft.txt at its first report. second holds the second upload, video.mp4, at
        // its 40th report once two have started.
        Gate first = new Gate(1, 1), second = new Gate(2, 40);
        pick(upload, deviceFile("draft.txt", 50000), deviceFile("video.mp4", 300000));

        waitFor(() -> first.reached.getCount() == 0 && rows(folders).size() == 2, rows(folders));
        View cancel = row(folders, "draft.txt").findViewById(R.id.cancel_button);
        assertTrue(cancel.isShown());
        // Cancel is pressed while draft.txt is held, then the gate opens so the upload goes on
        // with the cancel in effect.
        cancel.performClick();
        first.open.countDown();
        waitFor(() -> second.reached.getCount() == 0 && rows(folders).size() == 1, rows(folders));
        // The connection drops while video.mp4 is held, and the wait lasts until the service
        // stopped itself and runService discarded it.
        connect(false);
        waitFor(() -> service == null, "the service running");
        second.open.countDown();
        // Once released, the server holds part of the video: more than 0 but fewer than its 300000
        // bytes.
        waitFor(() -> serverOffset("video.mp4") > 0, rule.server.state().optJSONObject("uploads"));
        assertTrue(serverOffset("video.mp4") < 300000);
        ProgressBar bar = row(folders, "video.mp4").findViewById(R.id.progress);
        assertTrue(bar.isShown() && bar.getProgress() > 0 && bar.getProgress() < 100);

        // After reconnecting the upload completes: 300000 / 1024 = 292.97, shown as 293.0 KB.
        connect(true);
        shows(folders, "video.mp4 293.0 KB, ");
        // Fetches the stored content by physical file id with basic auth and compares it byte for
        // byte with the device file.
        HttpURLConnection content = (HttpURLConnection) new URL(rule.server.getUrl() + "/ypi/content/"
                + ((HTFile) list(folders).getAdapter().getItem(0)).getPhysicalFileId()).openConnection();
        content.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((ANN + ":pass").getBytes()));
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/video.mp4").toPath()),
                content.getInputStream().readAllBytes());
        // After completion the service stops itself and the completed queue holds no items.
        waitFor(() -> service == null, "the service running");
        assertEquals(0, MobComHolder.getMobComInst().getUploadManager().numOfItems(MobCom.QueueType.COMPLETED_QUEUE));
    }

    @Test
    public void twoFilesSharedFromAnotherAppUploadAfterTheLogIn() throws Exception {
        // The user exists but is not logged in. With the tutorial off, no tutorial start mixes
        // into the starts read below.
        StandInServerRule.createUser("Ann", "Lee", ANN, "pass");
        Common.getSharedPreferences(app).edit().putBoolean(Common.SHOW_TUTORIAL, false).commit();
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(deviceFile("a.jpg", 3000), deviceFile("b.jpg", 4000))));
        List<String> targets = new ArrayList<>();
        // Collects each share target's label and points the share intent at the save-to target.
        for (ResolveInfo target : app.getPackageManager().queryIntentActivities(share, 0)) {
            targets.add(target.loadLabel(app.getPackageManager()).toString());
            if (target.activityInfo.name.endsWith("SaveToLantanix")) share.setClassName(app, target.activityInfo.name);
        }
        assertEquals(List.of("Save to Lantanix", "Send with Lantanix"), targets);
        Intent send = new Intent(share).setClassName(app, "com.lantanix.android.ui.SendWithLantanix");

        // Without a logged-in user the share launch leads to the choice screen.
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, launch(share)).setup().get();
        choice.findViewById(R.id.login_button).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email_text)).setText(ANN);
        ((EditText) login.findViewById(R.id.password_text)).setText("pass");
        login.findViewById(R.id.login_button).performClick();
        // Log-in leads to the upload screen only once the app records its next start, so the test
        // waits for that start.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, "the log-in screen");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // null keeps the top folder as the destination.
        pickFolder(upload, null);

        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
        // 3000 / 1024 = 2.93 reads 2.9 KB, and 4000 / 1024 = 3.91 reads 3.9 KB.
        shows(folders, "a.jpg 2.9 KB, ", "b.jpg 3.9 KB, ");

        // The other target leads to sending them.
        assertEquals(SendComposerActivity.class.getName(), launch(send).getComponent().getClassName());
        // A share that holds no file opens the app as usual.
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>());
        assertEquals(FoldersActivity.class.getName(), launch(send).getComponent().getClassName());
    }
}
