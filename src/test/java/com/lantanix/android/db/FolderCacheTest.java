/*
 * Checks the local database cache of folders and shares. Each test builds server-side MobCom
 * records, converts them with HTFolder.fromMobCom, writes them with updateToDb and reads them back
 * through the DB helpers. The first test stores a folder with one file and one subfolder as
 * children. The second writes two versions of a share for one folder and compares the participants
 * seen through the share with those cached for the folder. fill and folder set the fields each
 * record needs, and every item is marked ACTIVE.
 */
package com.lantanix.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderCacheTest {

    /**
     * Sets the fields common to files and folders; parent 0 is used here for top-level items.
     */
    private static void fill(MobCom.Item item, long id, String name, long parent) {
        item.itemID = id;
        item.name = name;
        item.parentID = parent;
        item.status = "ACTIVE";
    }

    private static MobCom.Folder folder(long id, String name, long parent, String type) {
        MobCom.Folder folder = new MobCom.Folder();
        fill(folder, id, name, parent);
        folder.type = type;
        folder.writeable = true;
        return folder;
    }

    @Test
    public void aFetchedFolderIsStoredAndReadBackWithItsChildren() {
        MobCom.Folder projects = folder(10, "Projects", 0, HTFolder.SHARE_TYPE_SHARED_STRING);
        MobCom.File plan = new MobCom.File();
        fill(plan, 30, "plan.txt", 10);
        plan.size = 1234;
        projects.children = Arrays.<MobCom.Item>asList(plan, folder(20, "Drafts", 10, HTFolder.SHARE_TYPE_PRIVATE_STRING));

        HTFolder.fromMobCom(projects, true).updateToDb();
        HTFolder read = HTFolderDBHelper.getHTFolder(10, true);

        assertEquals("Projects", read.getName());
        // A folder stored with the shared type and writeable set reads back as OWNED_SHARED rather
        // than as a plain shared type.
        assertEquals(HTFolder.ShareType.OWNED_SHARED, read.getShareType());
        List<HTItem> children = read.getChildren();
        assertEquals(2, children.size());
        // Drafts was listed after the file but is read back first, so the stored children are not
        // returned in the order they were written.
        assertEquals("Drafts", children.get(0).getName());
        assertEquals(HTFolder.ShareType.PRIVATE, ((HTFolder) children.get(0)).getShareType());
        assertEquals("plan.txt", children.get(1).getName());
        assertEquals(1234, children.get(1).getSize());
        // An id that was never stored gives null, not an empty folder.
        assertNull(HTFolderDBHelper.getHTFolder(99));
    }

    private static SRTShare share(long folderId, String... emails) {
        SRTShare share = new SRTShare(TrackerEvent.Direction.OUT);
        share.setFolderID(folderId);
        share.setSharer(new User("ann@example.com", "Ann", "ann"));
        List<SRTShare.Participant> participants = new ArrayList<>();
        // Each participant gets the same address in all three constructor arguments.
        for (String email : emails) participants.add(new SRTShare.Participant(email, email, email));
        share.setParticipants(participants);
        return share;
    }

    private static List<String> emails(List<SRTShare.Participant> participants) {
        List<String> emails = new ArrayList<>();
        for (SRTShare.Participant participant : participants) emails.add(participant.getEmail());
        return emails;
    }

    @Test
    public void aShareThatDropsAParticipantKeepsTheOthersOnceAndItsCachedFolderKeepsAll() {
        HTFolder.fromMobCom(folder(10, "Plans", 0, HTFolder.SHARE_TYPE_SHARED_STRING), true).updateToDb();
        SRTShareDBHelper.updateSRTShare(share(10, "carol@example.com", "bob@example.com"));
        SRTShareDBHelper.updateSRTShare(share(10, "carol@example.com"));

        // Read through the share, only the latest participant list counts: the address written
        // twice appears once, and the dropped one is gone.
        assertEquals(List.of("carol@example.com"),
                emails(SRTShareDBHelper.getSRTShare("10", TrackerEvent.Direction.OUT).getParticipants()));
        // The folder's cached participant list still holds the dropped address, in first-written
        // order and without a duplicate.
        assertEquals(List.of("carol@example.com", "bob@example.com"),
                emails(SRTShareDBHelper.ParticipantsTable.getParticipants(HTFolderDBHelper.getHTFolder(10))));
    }
}
