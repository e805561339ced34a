package com.lantanix.android.operation;

import static com.lantanix.android.StandInServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.DownloadService;
import com.lantanix.android.service.SendService;
import com.lantanix.android.service.UploadService;
import com.lantanix.android.ui.folders.FilePreviewRetainedData;
import com.lantanix.android.ui.send.DeviceFileSender;
import com.lantanix.android.ui.send.SendOperationData;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.RetainedData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TransferOperationsTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    /** A transfer's listener: counts down when it completes or aborts, keeping the error code. */
    static class Done implements CallbackManager.ServiceCallback {
        final CountDownLatch latch = new CountDownLatch(1);
        int code = -1;

        @Override
        public void onProgress(long progress, long total) {
        }

        @Override
        public void onStateChanged(String uniqueId, CallbackManager.ServiceState newState) {
        }

        @Override
        public void onComplete(int errorCode, String errorMsg) {
            code = errorCode;
            latch.countDown();
        }

        @Override
        public void onAborted(int errorCode, String errorMsg) {
            onComplete(errorCode, errorMsg);
        }
    }

    /** Runs the app's last start command for the service on a new instance of it, as the system does. */
    static void runService(Class<? extends Service> type) {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) last = i;
        }
        Robolectric.buildService(type, last).create().startCommand(0, 1);
    }

    static File deviceFile(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static HTFolder list(long folderId) throws InterruptedException {
        final HTFolder[] result = new HTFolder[1];
        final CountDownLatch done = new CountDownLatch(1);
        new FolderContentsOperation(folderId, new FolderContentsOperation.FetchCB() {
            @Override
            public void onSuccess(HTFolder folder) {
                result[0] = folder;
                done.countDown();
            }

            @Override
            public void onFailure(HTServerException ex) {
                done.countDown();
            }
        }).start();
        await(done);
        return result[0];
    }

    /** The first page of the account's batches of that kind, through MCSRTManager. */
    static List<MCSRTManager.Batch> batchPage(MCSRTManager.BatchType type) throws InterruptedException {
        final Object[] page = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        MobComHolder.getMobComInst().getSRTManager().getNextBatchPage(type, (batches, total, message, error) -> {
            page[0] = batches;
            done.countDown();
        }, true);
        await(done);
        @SuppressWarnings("unchecked") List<MCSRTManager.Batch> batches = (List<MCSRTManager.Batch>) page[0];
        return batches;
    }

    @Test
    public void uploadServiceUploadsADeviceFileIntoAFolder() throws Exception {
        rule.signUpAndLogIn("ann@example.com", "pass");
        long folder = rule.server.addFolder("ann@example.com", 0, "Reports");
        File device = deviceFile("report.txt", "quarterly numbers");
        Done uploaded = new Done();
        UploadService.addQueueCallback(uploaded);

        UploadService.startUpload("report.txt", folder, device.getPath());
        runService(UploadService.class);
        await(uploaded.latch);
        UploadService.removeCallback(uploaded);

        assertEquals(0, uploaded.code);
        HTFolder listed = list(folder);
        assertEquals(1, listed.getChildren().size());
        assertEquals("report.txt", listed.getChildren().get(0).getName());
        assertEquals(device.length(), listed.getChildren().get(0).getSize());
    }

    /** Stands for the preview screen: the listener of FilePreviewRetainedData's download and decoding. */
    public static class Viewer extends Activity implements FilePreviewRetainedData.IServiceCallbackProvider,
            FilePreviewRetainedData.IFileCompleteCallbackProvider {
        final CountDownLatch opened = new CountDownLatch(1);
        String path;

        @Override
        public CallbackManager.ServiceCallback getServiceCallback() {
            return new Done();
        }

        @Override
        public MobCom.MCFileCompleteCB getFileCompleteCallback() {
            return (fileId, filePath, errorCode, errorDetails) -> {
                path = errorCode == 0 ? filePath : null;
                opened.countDown();
                return false;
            };
        }
    }

    @Test
    public void downloadServiceDownloadsAFileThatThePreviewOpens() throws Exception {
        rule.signUpAndLogIn("ann@example.com", "pass");
        byte[] content = "the same bytes".getBytes(StandardCharsets.UTF_8);
        long fileId = rule.server.addFile("ann@example.com", 0, "notes.txt", content);
        HTFile file = (HTFile) list(0).getChildren().get(0);
        Viewer viewer = Robolectric.buildActivity(Viewer.class).setup().get();
        FilePreviewRetainedData preview = FilePreviewRetainedData.create(fileId, file.getPhysicalFileId(), "notes.txt");
        RetainedData.setRetainedData(viewer, preview, "preview");
        ShadowLooper.idleMainLooper();

        preview.startDownload();
        ShadowLooper.idleMainLooper();
        runService(DownloadService.class);
        await(viewer.opened);

        assertArrayEquals(content, Files.readAllBytes(new File(viewer.path).toPath()));
    }

    @Test
    public void sendServiceSendsADeviceFileThatTheRecipientFindsBehindItsPassword() throws Exception {
        assertEquals(0, StandInServerRule.createUser("Bob", "Ray", "bob@example.com", "word").getErrorCode());
        rule.signUpAndLogIn("ann@example.com", "pass");
        SendOperationData data = new SendOperationData();
        data.addRecipient("bob@example.com");
        data.addFile(deviceFile("plan.pdf", "a plan").getPath());
        data.setMessage("Here it is");
        data.setPassword("secret");
        Done sent = new Done();
        SendService.addQueueCallback(sent);

        new DeviceFileSender().send(data);
        runService(SendService.class);
        await(sent.latch);
        SendService.removeCallback(sent);
        assertEquals(0, sent.code);

        assertEquals(0, StandInServerRule.login("bob@example.com", "word").getErrorCode());
        MCSRTManager.ReceivedBatch received = (MCSRTManager.ReceivedBatch) batchPage(MCSRTManager.BatchType.RECEIVED).get(0);
        assertEquals("ann@example.com", received.senderEmail);
        assertEquals("Here it is", received.message);
        assertTrue(received.requiresPassword && received.files.isEmpty());
        assertEquals(MobCom.ERROR_SRT_BATCH_PASSWORD_MISSING, openBatch(received.id, null).code);
        assertEquals(MobCom.ERROR_SRT_BATCH_PASSWORD_WRONG, openBatch(received.id, "guess").code);
        assertEquals("plan.pdf", openBatch(received.id, "secret").batch.files.get(0).name);
    }

    /** What the app gets for a batch: RequestBatchOperation without a password, CheckBatchPasswordOperation with one. */
    private static class Opened {
        MCSRTManager.Batch batch;
        int code;
    }

    private static Opened openBatch(String id, String password) throws InterruptedException {
        final Opened opened = new Opened();
        final CountDownLatch done = new CountDownLatch(1);
        if (password == null) {
            new RequestBatchOperation(id, MCSRTManager.BatchType.RECEIVED, new RequestBatchOperation.RequestBatchCB() {
                @Override
                public void onSuccess(MCSRTManager.Batch batch) {
                    opened.batch = batch;
                    done.countDown();
                }

                @Override
                public void onFailure(HTServerException ex) {
                    opened.code = ex.getErrorCode();
                    done.countDown();
                }
            }).start();
        } else {
            new CheckBatchPasswordOperation(MCSRTManager.BatchType.RECEIVED, id, password, new CheckBatchPasswordOperation.CheckBatchPasswordCallback() {
                @Override
                public void onPasswordAccepted(MCSRTManager.Batch batch) {
                    opened.batch = batch;
                    done.countDown();
                }

                @Override
                public void onPasswordRejected(MCSRTManager.Batch batch, HTServerException ex) {
                    opened.code = ex.getErrorCode();
                    done.countDown();
                }
            }).start();
        }
        await(done);
        return opened;
    }
}
