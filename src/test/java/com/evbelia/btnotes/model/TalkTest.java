/*
 * Tests Talk identity for unsaved objects, and that copy duplicates a talk with its paragraphs,
 * images, tags and verses while delete removes only the original's rows. A single talk built with
 * one of each child row serves both the copy and the delete checks.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {

    @Test
    public void unsavedTalksGoIntoAHashSet() {
        // Two unsaved talks have no id yet, but equals and hashCode must still keep them apart:
        // the set holds 2.
        assertEquals(2, new HashSet<>(Arrays.asList(new Talk(), new Talk())).size());
    }

    @Test
    public void copyTakesParagrafsImagesAndTagsAndDeleteTakesThemAway() {
        Folder folder = new Folder("Folder", null);
        folder.save();
        Talk talk = new Talk();
        talk.title = "Talk";
        talk.folder = folder;
        talk.save();
        Paragraf p = new Paragraf(0, 1, "text", talk, "#00ff00");
        p.save();
        new Image("content://images/1", p).save();
        Tag tag = new Tag("tag");
        tag.save();
        new TagParagraf(tag, p).save();
        new Verse("1001001", p, "Genesis 1:1").save();

        Talk copy = talk.copy();
        assertEquals("Talk", copy.title);
        assertEquals(folder, copy.folder);
        // The copy gets its own uuid, so the two talks are not treated as one when a talk file
        // with that uuid is imported.
        assertNotEquals(talk.uuid, copy.uuid);
        Paragraf pc = copy.paragrafs().get(0);
        assertEquals("text", pc.text);
        assertEquals(1, pc.indent);
        assertEquals("#00ff00", pc.color);
        Image image = Image.getImages(pc).get(0);
        assertEquals("content://images/1", image.imageid);
        // Images and tag links of the copy point to the copy, not to the original talk.
        assertEquals(copy, image.talk);
        TagParagraf tp = new Select().from(TagParagraf.class).where("paragraf = ?", pc.getId()).executeSingle();
        // The tag itself is shared, not duplicated: the copied link refers to the same Tag row.
        assertEquals(tag, tp.tag);
        assertEquals(copy, tp.talk);

        talk.delete();
        // Each of these tables has a talk column, and none may still reference the deleted talk's
        // id.
        for (Class<? extends Model> type : Arrays.asList(Paragraf.class, Verse.class, Image.class, TagParagraf.class)) {
            assertEquals(type.getSimpleName(), 0, new Select().from(type).where("talk = ?", talk.getId()).execute().size());
        }
        // The copy's paragraph and image survive the original's delete.
        assertEquals(1, copy.paragrafs().size());
        assertEquals(1, Image.getImages(pc).size());
    }
}
