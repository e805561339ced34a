package com.lantanix.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderCacheTest {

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
        assertEquals(HTFolder.ShareType.OWNED_SHARED, read.getShareType());
        List<HTItem> children = read.getChildren();
        assertEquals(2, children.size());
        assertEquals("Drafts", children.get(0).getName());
        assertEquals(HTFolder.ShareType.PRIVATE, ((HTFolder) children.get(0)).getShareType());
        assertEquals("plan.txt", children.get(1).getName());
        assertEquals(1234, children.get(1).getSize());
        assertNull(HTFolderDBHelper.getHTFolder(99));
    }
}
