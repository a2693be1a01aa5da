/*
 * Tests how Folder orders its subfolders and talks, that deleting a folder removes its whole
 * subtree, and how isDescendent walks parents. The helpers save each folder and give each talk one
 * paragraph, so the delete can be checked down to the paragraph table.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    @Test
    public void childsAndTalksSortedAndDeletedWithTheFolder() {
        Folder top = folder("top", null);
        Folder b = folder("b", top);
        // "a" is saved after "b", and "Love" after "Zeal", so the order checked below comes from
        // names, not from insertion.
        folder("a", top);
        talk("Zeal", top);
        talk("Love", top);
        talk("Deep", b);
        Folder other = folder("other", null);

        assertEquals("a", top.getChilds().get(0).name);
        assertEquals("b", top.getChilds().get(1).name);
        assertEquals("Love", top.getTalks().get(0).title);
        assertEquals("Zeal", top.getTalks().get(1).title);

        // Removes both subfolders, the three talks (including Deep under b) and their paragraphs;
        // the unrelated root is left as the only folder.
        top.delete();
        assertEquals(other, new Select().from(Folder.class).<Folder>executeSingle());
        assertEquals(0, new Select().from(Talk.class).execute().size());
        assertEquals(0, new Select().from(Paragraf.class).execute().size());
    }

    @Test
    public void isDescendentFollowsTheParentChain() {
        Folder top = folder("top", null);
        Folder leaf = folder("leaf", folder("middle", top));

        // Checked against the chain leaf → middle → top.
        assertTrue(Folder.isDescendent(top, leaf));
        assertFalse(Folder.isDescendent(leaf, top));
        // A folder does not count as its own descendant.
        assertFalse(Folder.isDescendent(top, top));
        // A separate root shares no parent chain with leaf.
        assertFalse(Folder.isDescendent(folder("other", null), leaf));
    }

    private static Folder folder(String name, Folder parent) {
        Folder folder = new Folder(name, parent);
        folder.save();
        return folder;
    }

    private static void talk(String title, Folder folder) {
        Talk talk = new Talk();
        talk.title = title;
        talk.folder = folder;
        talk.save();
        new Paragraf(0, 0, title, talk).save();
    }
}
