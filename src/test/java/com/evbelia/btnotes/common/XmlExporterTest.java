/*
 * Round-trip tests for XmlExporter. Data is written to a StringWriter, removed from the
 * ActiveAndroid database, then read back from UTF-8 bytes. The tests cover a full backup carrying
 * a counter, sync imports that compare that counter, folder files and single-talk files, and the
 * merge of a talk file into a talk with the same uuid, where paragraph created dates decide.
 * Helpers save talks and paragraphs with fixed fields, write a talk file through
 * generateSingleTalk, and list paragraph texts in order.
 */
package com.evbelia.btnotes.common;

import android.util.Xml;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Image;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Tag;
import com.evbelia.btnotes.model.TagParagraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.btnotes.model.Verse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class XmlExporterTest {

    @Test
    public void backupRestoresEverythingIntoAnEmptyDatabase() throws Exception {
        // Names contain surrogate pairs, so characters outside the Basic Multilingual Plane must
        // survive serializing and parsing.
        Folder top = new Folder("Top \uD83D\uDE00", null);
        // Only the top folder has a password; the restored Sub must come back with none rather
        // than inherit it.
        top.password = "secret";
        top.save();
        new Folder("Sub", top).save();
        Talk talk = talk("Faith \uD83D\uDE4F", top.getChilds().get(0));
        Paragraf first = paragraf(talk, 0, "Intro", 1000);
        first.comment = "see notes";
        first.save();
        Paragraf second = new Paragraf(1, 2, "John 3:16 \uD83D\uDE00", talk, "#ff0000");
        second.save();
        // Verse arguments are the verse id, the paragraph and the display reference.
        new Verse("43003016", second, "John 3:16").save();
        Tag tag = new Tag("love \uD83D\uDE00");
        tag.save();
        new TagParagraf(tag, second).save();
        new Image("content://images/1", second).save();
        StringWriter backup = new StringWriter();
        // 3 is the counter written into the backup; only the sync test reads such a counter back.
        XmlExporter.exportDB(backup, 3);

        // Deleting folders also removes their talks and paragraphs, as the next assert checks.
        // Tags are outside the folder tree and are deleted separately, so the import starts from
        // an empty database.
        new Delete().from(Folder.class).execute();
        new Delete().from(Tag.class).execute();
        assertEquals(0, new Select().from(Paragraf.class).execute().size());
        XmlExporter.importDB(stream(backup.toString()));

        Folder restored = new Select().from(Folder.class).where("parent is null").executeSingle();
        assertEquals("Top \uD83D\uDE00", restored.name);
        assertEquals("secret", restored.password);
        Folder sub = restored.getChilds().get(0);
        assertEquals("Sub", sub.name);
        assertNull(sub.password);
        Talk t = sub.getTalks().get(0);
        assertEquals("Faith \uD83D\uDE4F", t.title);
        assertEquals("Ann", t.speaker);
        assertEquals(talk.date, t.date);
        List<Paragraf> ps = t.paragrafs();
        assertEquals(2, ps.size());
        assertEquals("Intro", ps.get(0).text);
        assertEquals("see notes", ps.get(0).comment);
        // created comes from the backup rather than being reset at import time.
        assertEquals(new Date(1000), ps.get(0).created);
        Paragraf p = ps.get(1);
        assertEquals("John 3:16 \uD83D\uDE00", p.text);
        assertEquals(2, p.indent);
        assertEquals("#ff0000", p.color);
        // The child rows are looked up by the restored paragraph's new id, so the import must
        // relink verses, tags and images to the new rows.
        Verse verse = new Select().from(Verse.class).where("paragraf = ?", p.getId()).executeSingle();
        assertEquals("43003016", verse.verseid);
        assertEquals("John 3:16", verse.reference);
        TagParagraf tp = new Select().from(TagParagraf.class).where("paragraf = ?", p.getId()).executeSingle();
        assertEquals("love \uD83D\uDE00", tp.tag.name);
        assertEquals("content://images/1", Image.getImages(p).get(0).imageid);
    }

    @Test
    public void syncAppliesOnlyANewerServerCounter() throws Exception {
        Talk talk = talk("Synced", null);
        StringWriter backup = new StringWriter();
        XmlExporter.exportDB(backup, 5);
        talk.delete();

        // The third argument equals the backup's counter 5, so nothing is applied and the deleted
        // talk stays gone.
        assertEquals(5, XmlExporter.importDB(stream(backup.toString()), true, 5));
        assertEquals(0, new Select().from(Talk.class).execute().size());
        // With 4, the backup's 5 is newer, so the talk is restored. Both calls return 5, the
        // backup's counter.
        assertEquals(5, XmlExporter.importDB(stream(backup.toString()), true, 4));
        assertEquals("Synced", new Select().from(Talk.class).<Talk>executeSingle().title);
    }

    @Test
    public void talkAndFolderFilesImportBack() throws Exception {
        Folder top = new Folder("Top", null);
        top.save();
        Folder sub = new Folder("Sub", top);
        sub.save();
        Talk talk = talk("Hope", sub);
        // A null date checks that a missing date survives the talk file without becoming a value.
        talk.date = null;
        talk.save();
        new Paragraf(0, 1, "Hope line", talk).save();
        // Written before the delete, while the talk still has its original folder.
        String talkFile = talkFile(talk);
        StringWriter folderFile = new StringWriter();
        XmlExporter.exportFolder(folderFile, top);

        // Deleting the top folder takes Sub and the talk with it, as the count of zero talks
        // confirms.
        top.delete();
        assertEquals(0, new Select().from(Talk.class).execute().size());
        XmlExporter.importFile(stream(folderFile.toString()));
        Folder restored = new Select().from(Folder.class).where("parent is null").executeSingle();
        Folder restoredSub = restored.getChilds().get(0);
        assertEquals("Sub", restoredSub.name);
        Talk t = restoredSub.getTalks().get(0);
        assertEquals("Hope line", t.paragrafs().get(0).text);

        t.delete();
        XmlExporter.importFile(stream(talkFile));
        // The talk file lands under restoredSub, although the file was written while the original
        // Sub still existed.
        t = restoredSub.getTalks().get(0);
        assertEquals("Hope", t.title);
        assertEquals(1, t.paragrafs().get(0).indent);
        assertNull(t.date);
    }

    @Test
    public void sameUuidKeepsNewerLocalParagraphsElseTakesTheFile() throws Exception {
        Talk talk = talk("Talk", null);
        Paragraf p = paragraf(talk, 0, "from file", 1000);
        String file = talkFile(talk);

        // Saved after the file was written, at order 1 and with created 2000, later than the file
        // paragraph's 1000.
        paragraf(talk, 1, "added later", 2000);
        // Same uuid, so the file merges into this talk: the newer local paragraph stays beside the
        // file's one.
        XmlExporter.importFile(stream(file));
        assertEquals(Arrays.asList("from file", "added later"), texts(talk));

        talk.getParagrafOrder(1).delete();
        p.text = "edited";
        // Now 500, older than the file's 1000, so the next import replaces the edit with the
        // file's text.
        p.created = new Date(500);
        p.save();
        XmlExporter.importFile(stream(file));
        assertEquals(Arrays.asList("from file"), texts(talk));
    }

    /**
     * Saves a talk with a fixed speaker, which the backup test asserts after the restore.
     */
    private static Talk talk(String title, Folder folder) {
        Talk talk = new Talk();
        talk.title = title;
        talk.speaker = "Ann";
        talk.folder = folder;
        talk.save();
        return talk;
    }

    private static Paragraf paragraf(Talk talk, int orden, String text, long created) {
        Paragraf p = new Paragraf(orden, 0, text, talk);
        p.created = new Date(created);
        p.save();
        return p;
    }

    /** A talk file as the talk list's share action writes it. */
    private static String talkFile(Talk talk) throws Exception {
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        XmlExporter.generateSingleTalk(serializer, talk);
        serializer.endDocument();
        return writer.toString();
    }

    private static List<String> texts(Talk talk) {
        List<String> texts = new ArrayList<String>();
        for (Paragraf p : talk.paragrafs()) {
            texts.add(p.text);
        }
        return texts;
    }

    /**
     * UTF-8 bytes, so surrogate-pair characters reach the parser intact.
     */
    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
