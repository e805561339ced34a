package com.lantanix.android.operation;

import static com.lantanix.android.StandInServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantanix.android.Common;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.async.BaseAsyncOperation;
import com.lantanix.android.async.IAsyncOperation;
import com.lantanix.android.async.IAsyncOperationCallback;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.util.HTServerException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceOperationsTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    @Before
    public void logIn() throws Exception {
        rule.signUpAndLogIn("eve@example.com", "pass");
    }

    private static HTFolder list(long folderId) throws InterruptedException {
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

    private static List<String> names(HTFolder folder) {
        List<String> names = new ArrayList<>();
        for (HTItem item : folder.getChildren()) names.add(item.getName());
        Collections.sort(names);
        return names;
    }

    /** Starts an operation of the app and waits for its finish; its exception, or null. */
    private static Exception run(BaseAsyncOperation operation, Runnable start) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        operation.setCallback(new IAsyncOperationCallback() {
            @Override
            public void onOperationFinish(IAsyncOperation op) {
                done.countDown();
            }
        });
        start.run();
        await(done);
        return operation.getException();
    }

    private static long createFolder(long parent, String name) throws InterruptedException {
        final CreateFolderOperation create = new CreateFolderOperation(parent, name);
        assertNull(run(create, create::start));
        return create.getCreatedFolder().getFolderId();
    }

    @Test
    public void theRootListsTheWorkspace() throws Exception {
        long fileId = rule.server.addFile("eve@example.com", 0, "notes.txt", "hello".getBytes("UTF-8"));

        HTFolder root = list(0);

        assertEquals(0, root.getFolderId());
        assertEquals(rule.server.state().getJSONObject("accounts").getJSONObject("eve@example.com").getLong("root"),
                Common.getWorkspaceId());
        assertEquals(1, root.getChildren().size());
        assertEquals("notes.txt", root.getChildren().get(0).getName());
        assertEquals(5, root.getChildren().get(0).getSize());
        assertEquals(fileId, ((HTFile) root.getChildren().get(0)).getFileId());
    }

    @Test
    public void createRenameMoveAndDeleteChangeTheTree() throws Exception {
        long plans = createFolder(0, "Projects");
        long archive = createFolder(0, "Archive");
        long fileId = rule.server.addFile("eve@example.com", 0, "a.txt", new byte[3]);
        assertEquals(List.of("Archive", "Projects", "a.txt"), names(list(0)));

        final RenameOperation rename = new RenameOperation(plans, RenameOperation.RenameType.FOLDER, "Plans");
        assertNull(run(rename, rename::start));
        final RenameOperation renameFile = new RenameOperation(fileId, RenameOperation.RenameType.FILE, "b.txt");
        assertNull(run(renameFile, renameFile::start));
        assertEquals(List.of("Archive", "Plans", "b.txt"), names(list(0)));

        final boolean[] moved = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        new MoveOperation(new long[] {plans}, new long[] {fileId}, archive, new MoveOperation.MoveCB() {
            @Override
            public void onSuccess() {
                moved[0] = true;
                done.countDown();
            }

            @Override
            public void onFailure(HTServerException exception) {
                done.countDown();
            }
        }).start();
        await(done);
        assertTrue(moved[0]);
        assertEquals(List.of("Archive"), names(list(0)));
        assertEquals(List.of("Plans", "b.txt"), names(list(archive)));

        final DeleteOperation delete = new DeleteOperation(List.<HTItem>of(new HTFolder(archive)));
        assertNull(run(delete, delete::start));
        assertEquals(List.of(), names(list(0)));
        final CreateFolderOperation intoDeleted = new CreateFolderOperation(plans, "x");
        assertEquals(MobCom.ERROR_FOLDER_NOT_FOUND,
                ((HTServerException) run(intoDeleted, intoDeleted::start)).getErrorCode());
    }

    @Test
    public void aFileGetsALinkThatServesIt() throws Exception {
        long fileId = rule.server.addFile("eve@example.com", 0, "photo.jpg", "picture".getBytes("UTF-8"));
        final String[] link = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        new GenerateLinkOperation(fileId, new GenerateLinkOperation.GenerateLinkCB() {
            @Override
            public void onSuccess(String fileLink) {
                link[0] = fileLink;
                done.countDown();
            }

            @Override
            public void onFailure(HTServerException ex) {
                done.countDown();
            }
        }).start();
        await(done);

        assertTrue(link[0], link[0].startsWith(rule.server.getUrl() + "/ypi/l/"));
        try (InputStream in = new URL(link[0]).openStream()) {
            assertEquals("picture", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
