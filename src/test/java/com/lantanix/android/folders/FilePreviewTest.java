/*
 * Drives file previews end to end under Robolectric against the rule's server. Each test adds a
 * file for the logged-in account, walks from the splash screen to the folders list, taps the file
 * and builds the FileViewActivity the app asked to start. The app only queues service start
 * commands, so download replays the DownloadService commands on one built instance, and started
 * keeps the commands of other services for later calls. The tests check the image, external
 * viewer, audio service, video, failure and bottom-bar paths. opened records each preview so that
 * close can tear it down after every test.
 */
package com.lantanix.android.folders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.view.Menu;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.lantanix.android.Device;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.service.DownloadService;
import com.lantanix.android.service.MediaPlayerService;
import com.lantanix.android.ui.BottomActionBar;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FileViewActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.ortiz.touch.TouchImageView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePreviewTest {
    /**
     * The account each test signs up and logs in with; server files are added under it.
     */
    private static final String EVE = "eve@example.com";

    /**
     * Gives each test a fresh server, used through signUpAndLogIn, server.addFile, getUrl and
     * stop.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start commands read from the application but not yet claimed by a started call, kept so that
     * a command for another service is not lost.
     */
    private final List<Intent> services = new ArrayList<>();
    private final List<ActivityController<FileViewActivity>> opened = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        rule.signUpAndLogIn(EVE, "pass");
    }

    /** Closes the preview screens, as the app's static download listeners outlive a test. */
    @After
    public void close() {
        // After finish, each controller is moved through pause, stop and destroy, so the teardown
        // of every preview opened in the test runs.
        for (ActivityController<FileViewActivity> controller : opened) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails after 15 s of wall-clock time. Each round advances the main looper 10 ms, so
        // posted and delayed work runs while other threads finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("not reached in time");
        }
    }

    /** The start commands that the app has sent the service since last asked. */
    private List<Intent> started(Class<?> type) {
        // getNextStartedService removes each intent from the application's queue, so all of them
        // are moved into services to serve later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i);
        List<Intent> found = new ArrayList<>();
        for (Intent i : services) {
            if (i.getComponent().getClassName().equals(type.getName())) found.add(i);
        }
        // Removes only the matched intents; the others stay for a later call that asks for their
        // type.
        services.removeAll(found);
        return found;
    }

    /** Runs the download service on the app's start commands, as the system does. */
    private void download() {
        // Idles first, so main-looper work posted by the preview has run before the queue of start
        // commands is read.
        ShadowLooper.idleMainLooper();
        DownloadService service = null;
        for (Intent i : started(DownloadService.class)) {
            // One instance is created, on the first command, and it receives every command; when
            // there are no commands, no service is built.
            if (service == null) service = Robolectric.buildService(DownloadService.class, i).create().get();
            service.onStartCommand(i, 0, 1);
        }
    }

    /** From the launcher to the folders screen, where the file is tapped: its preview screen. */
    private FileViewActivity open(String name) {
        // Splash setup with a logged-in account starts the folders screen, whose intent is then
        // taken from the application.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        PullToRefreshAdapterViewBase<?> pull = folders.findViewById(R.id.folder_content).findViewById(R.id.listView);
        AbsListView list = pull.getRefreshableView();
        // The listing arrives from other threads, so this waits for a non-empty adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every item whose name matches, using its position as both position and id;
            // getChildAt(i) needs the item to be laid out as a child at that index.
            if (((HTItem) list.getAdapter().getItem(i)).getName().equals(name)) list.performItemClick(list.getChildAt(i), i, i);
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FileViewActivity> controller = Robolectric.buildActivity(FileViewActivity.class, intent).setup();
        opened.add(controller);
        FileViewActivity view = controller.get();
        // The title check confirms that the preview belongs to the tapped file.
        assertEquals(name, view.getActionBar().getTitle());
        return view;
    }

    @Test
    public void anImageShowsInTheImageView() throws Exception {
        // The decoded first pixel of these image bytes is expected to be red.
        rule.server.addFile(EVE, 0, "photo.png", Device.redPng());

        FileViewActivity view = open("photo.png");
        // Run after opening, since the preview's download request is only queued once the screen
        // is set up.
        download();
        TouchImageView image = view.findViewById(R.id.image_preview);
        // Waits for a bitmap, since decoding and display finish after the download's callbacks.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(image.isShown());
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void aTextFileOpensInAViewerFromACopyWithTheSameBytes() throws Exception {
        byte[] text = "Meet at ten.".getBytes(StandardCharsets.UTF_8);
        rule.server.addFile(EVE, 0, "notes.txt", text);
        // Reports external storage as mounted before the copy for the viewer is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A viewer activity registered for file: URIs of type text/plain, so the app's ACTION_VIEW
        // intent resolves to something.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("file");
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        FileViewActivity view = open("notes.txt");
        ShadowLooper.idleMainLooper();
        // The unsupported-content view shows for text, so the file is opened through the open_in
        // action instead.
        assertTrue(view.findViewById(R.id.content_unsupported).isShown());
        view.findViewById(R.id.open_in).performClick();
        // The open_in click queues the download, and the viewer is launched for a result only once
        // the download has finished.
        download();
        // peek leaves the intent queued, so the get that follows returns the same one.
        waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(view).peekNextStartedActivityForResult().intent.getAction()));
        ShadowActivity.IntentForResult shown = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, shown.intent.getAction());
        assertEquals("text/plain", shown.intent.getType());
        // The intent's data is a file path to the copy, whose bytes must equal the server's.
        File copy = new File(shown.intent.getData().getPath());
        assertArrayEquals(text, Files.readAllBytes(copy.toPath()));

        // Back from the viewer, the copy is gone and so is the preview.
        shadowOf(view).receiveResult(shown.intent, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
        assertTrue(view.isFinishing());
    }

    @Test
    public void audioPlaysInTheMediaService() throws Exception {
        // These bytes are not real audio; the shadow player is given media info for the path
        // below, so playback can start anyway.
        byte[] sound = "ID3 a song".getBytes(StandardCharsets.UTF_8);
        rule.server.addFile(EVE, 0, "song.mp3", sound);
        // The binding is made below, as the system makes it.
        shadowOf(app).declareActionUnbindable(null);

        FileViewActivity view = open("song.mp3");
        download();
        // Waits until the preview has asked to bind, which follows the download.
        waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        // The first MediaPlayerService start command carries the path of the downloaded audio,
        // whose bytes must match the server's.
        Intent start = started(MediaPlayerService.class).get(0);
        String path = start.getStringExtra(MediaPlayerService.EXTRA_MEDIA_PATH);
        assertArrayEquals(sound, Files.readAllBytes(Paths.get(path)));
        // Registers a duration of 60000 ms and a preparation delay of 0 for that path, so the
        // shadow player can prepare and play at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // The service is created and started before onBind, so the binder it returns is tied to
        // media that is already playing.
        IBinder binder = service.onBind(start);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, MediaPlayerService.class), binder);

        MediaPlayerService.MediaBinder media = (MediaPlayerService.MediaBinder) binder;
        // The control is obtained with a context and the connection; it reports playing straight
        // after the start command.
        assertTrue(media.getMediaPlayerControl(app, connection).isPlaying());
        // The foreground notification is titled Playing and carries the file name as its text.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Playing", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("song.mp3", playing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(view.findViewById(R.id.media_controller).isShown());
        // Pause in the preview's controller reaches the same player the binder exposes, so the
        // control then reports not playing.
        view.findViewById(R.id.pause).performClick();
        assertFalse(media.getMediaPlayerControl(app, connection).isPlaying());

        // Restarted by the system after the process died, it has nothing to play and ends itself.
        ServiceController<MediaPlayerService> restarted = Robolectric.buildService(MediaPlayerService.class).create();
        // Built without an intent and started with a null one, the service has no path to play and
        // is expected to stop itself.
        restarted.get().onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        // Destroyed so that this second instance does not outlive the test.
        restarted.destroy();
    }

    @Test
    public void aVideoPlaysFromTheProviderOfTheDecryptedFile() throws Exception {
        byte[] movie = "a short clip".getBytes(StandardCharsets.UTF_8);
        rule.server.addFile(EVE, 0, "clip.mp4", movie);

        FileViewActivity view = open("clip.mp4");
        download();
        VideoView video = view.findViewById(R.id.video_preview);
        // The view gets its URI only after the download completes.
        waitFor(() -> shadowOf(video).getVideoURIString() != null);
        assertTrue(video.isShown());
        // START is the shadow's state once start() has been called, so playback began without a
        // tap.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(view.findViewById(R.id.media_controller).isShown());
        // Reading the view's URI through the content resolver must return the bytes the server
        // holds.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(shadowOf(video).getVideoURIString()))) {
            assertArrayEquals(movie, in.readAllBytes());
        }
    }

    /**
     * Shared check for both failure causes. After the download runs, a Download failed alert shows
     * and the preview stays open until the neutral button is pressed, after which it finishes.
     * reset clears the shadow's latest alert, so the next call waits for a new one.
     */
    private void showsDownloadFailed(FileViewActivity view) {
        download();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download failed", shadowOf(failed).getTitle().toString());
        assertEquals("The file could not be downloaded.", ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertFalse(view.isFinishing());
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(view.isFinishing());
        ShadowAlertDialog.reset();
    }

    @Test
    public void aFileTheServerNoLongerHasOrAFailedDownloadShowsItsMessage() throws Exception {
        // The preview of the first file is opened while the server still has it, and the file is
        // removed only afterwards.
        long gone = rule.server.addFile(EVE, 0, "gone.png", new byte[8]);
        rule.server.addFile(EVE, 0, "photo.png", new byte[8]);
        FileViewActivity view = open("gone.png");
        // Deletes the file through the server's HTTP API with Basic credentials, outside the app,
        // so the app's download then finds nothing.
        HttpURLConnection delete = (HttpURLConnection) new URL(rule.server.getUrl() + "/ypi/files/" + gone).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((EVE + ":pass").getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, delete.getResponseCode());
        showsDownloadFailed(view);

        // The second preview opens while the server is up; stopping the server before the download
        // makes the fetch itself fail.
        view = open("photo.png");
        rule.server.stop();
        showsDownloadFailed(view);
    }
    @Test
    public void theOpenFilesActionsLeadToTheirScreens() throws Exception {
        rule.server.addFile(EVE, 0, "notes.txt", new byte[3]);
        FileViewActivity view = open("notes.txt");
        Menu bar = ((BottomActionBar) view.findViewById(R.id.bottom_bar)).getMenu();
        // Waits until rename is present and enabled, taken as the sign that the bar's state for
        // this file is set.
        waitFor(() -> bar.findItem(R.id.rename) != null && bar.findItem(R.id.rename).isEnabled());
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < bar.size(); i++) {
            if (bar.getItem(i).isEnabled()) offered.add(app.getResources().getResourceEntryName(bar.getItem(i).getItemId()));
        }
        // The enabled items, by resource entry name and in menu order.
        assertEquals(List.of("send", "copy_link", "email_link", "open_in", "delete", "rename"), offered);

        // Actions are fired through the activity's onMenuItemSelected with FEATURE_OPTIONS_PANEL.
        view.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bar.findItem(R.id.send));
        assertEquals(SendComposerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bar.findItem(R.id.rename));
        ShadowLooper.idleMainLooper();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("minutes");
        rename.findViewById(R.id.positive_button).performClick();
        // Only the base name was typed, and the old extension is kept, giving minutes.txt.
        waitFor(() -> "minutes.txt".equals(view.getActionBar().getTitle()));
        view.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bar.findItem(R.id.delete));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Confirming the delete finishes the preview once the app's work completes.
        waitFor(view::isFinishing);
    }
}
