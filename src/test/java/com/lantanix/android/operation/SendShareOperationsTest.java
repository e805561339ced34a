package com.lantanix.android.operation;

import static com.lantanix.android.StandInServerRule.await;
import static com.lantanix.android.operation.TransferOperationsTest.batchPage;
import static com.lantanix.android.operation.TransferOperationsTest.list;
import static org.junit.Assert.assertEquals;

import com.lantanix.android.StandInServerRule;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.ui.send.SendOperationData;
import com.lantanix.android.ui.send.WorkspaceFileSender;
import com.lantanix.android.util.HTServerException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SendShareOperationsTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    @Before
    public void logIn() throws Exception {
        assertEquals(0, StandInServerRule.createUser("Bob", "Ray", "bob@example.com", "word").getErrorCode());
        rule.signUpAndLogIn("ann@example.com", "pass");
    }

    /** Sends a workspace file of 40 bytes to Bob through WorkspaceFileSender; the batch as the callback gets it. */
    private MobCom.SendingBatch sendWorkspaceFile() throws Exception {
        SendOperationData data = new SendOperationData();
        data.addRecipient("bob@example.com");
        data.addFile(rule.server.addFile("ann@example.com", 0, "budget.xls", new byte[40]));
        data.setMessage("The budget");
        final MobCom.SendingBatch[] sent = new MobCom.SendingBatch[1];
        final CountDownLatch done = new CountDownLatch(1);
        new WorkspaceFileSender().send(data, (batch, errCode, errDetails) -> {
            sent[0] = errCode == 0 ? batch : null;
            done.countDown();
            return true;
        });
        await(done);
        return sent[0];
    }

    @Test
    public void workspaceFileSenderSendsAWorkspaceFile() throws Exception {
        assertEquals(MobCom.SendState.Completed, sendWorkspaceFile().state);

        MCSRTManager.SentBatch sent = (MCSRTManager.SentBatch) batchPage(MCSRTManager.BatchType.SENT).get(0);
        assertEquals("The budget", sent.message);
        assertEquals("budget.xls", sent.files.get(0).name);
        assertEquals("bob@example.com", sent.recipients.get(0).email);
    }

    @Test
    public void saveToFolderStoresAReceivedBatch() throws Exception {
        sendWorkspaceFile();
        assertEquals(0, StandInServerRule.login("bob@example.com", "word").getErrorCode());
        long folder = rule.server.addFolder("bob@example.com", 0, "From Ann");
        final int[] code = {-1};
        final CountDownLatch done = new CountDownLatch(1);

        new SaveToFolderOperation(batchPage(MCSRTManager.BatchType.RECEIVED).get(0).id, folder, null, ex -> {
            code[0] = ex.getErrorCode();
            done.countDown();
        }).start();
        await(done);

        assertEquals(0, code[0]);
        HTFolder saved = list(folder);
        assertEquals("budget.xls", saved.getChildren().get(0).getName());
        assertEquals(40, saved.getChildren().get(0).getSize());
        assertEquals(1, batchPage(MCSRTManager.BatchType.RECEIVED).get(0).downloadCount);
    }

    /** Lists the folder's participants through GetFolderParticipantsOperation, as the app keeps them. */
    private static List<SRTShare.Participant> participants(long folderId) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new GetFolderParticipantsOperation(folderId, new GetFolderParticipantsOperation.GetFolderParticipantsCallback() {
            @Override
            public void onGetFolderParticipants() {
                done.countDown();
            }

            @Override
            public void onGetFolderParticipantsFailure(HTServerException he) {
                done.countDown();
            }
        }).getParticipants();
        await(done);
        HTFolder folder = HTFolderDBHelper.getHTFolder(folderId);
        HTFolderDBHelper.inflateHTFolderParticipants(folder);
        return folder.getParticipants();
    }

    @Test
    public void aSharedFolderListsItsParticipantWhoseAccessChanges() throws Exception {
        long folder = rule.server.addFolder("ann@example.com", 0, "Plans");
        list(0);
        final CountDownLatch shared = new CountDownLatch(1);
        new ShareFolderOperation(folder, List.of("bob@example.com"), "Have a look", SRTShare.Permission.READ_AND_EDIT,
                new ShareFolderOperation.ShareCB() {
                    @Override
                    public void onFolderShareSuccess() {
                        shared.countDown();
                    }

                    @Override
                    public void onFolderShareFailure(HTServerException errorMessage) {
                    }
                }).start();
        await(shared);

        SRTShare.Participant bob = participants(folder).get(0);
        assertEquals("bob@example.com", bob.getEmail());
        assertEquals(SRTShare.Permission.READ_AND_EDIT, bob.getPermission());

        final CountDownLatch changed = new CountDownLatch(1);
        new FolderAccessEditOperation(folder, bob, new FolderAccessEditOperation.EditCB() {
            @Override
            public void onFolderAccessChanged(SRTShare.Participant participant) {
                changed.countDown();
            }

            @Override
            public void onFolderAccessRemoved() {
            }

            @Override
            public void onFolderAccessChangeFailure(HTServerException he) {
            }
        }).changeAccessToFolder(SRTShare.Permission.READ_ONLY);
        await(changed);
        assertEquals(SRTShare.Permission.READ_ONLY, participants(folder).get(0).getPermission());
    }
}
