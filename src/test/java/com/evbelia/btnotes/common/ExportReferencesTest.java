/*
 * Checks that the plain-text and print exports add each Bible reference found in a paragraph, with
 * its verse text in parentheses. setUp installs language 1 through BibleInstall and saves a talk
 * with two paragraphs, of which only the second contains a reference. Both exporters get an
 * NwtUtils for language 1 to look the verse up.
 */
package com.evbelia.btnotes.common;

import android.app.Activity;

import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.nwtutils.NwtUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportReferencesTest {
    /**
     * The John 3:16 text of the language 1 Bible that the host serves; NwtUtilsTest expects the
     * same wording.
     */
    private static final String VERSE = "For God so loved the world, that he gave his one and only Son, that whoever"
            + " believes in him should not perish, but have eternal life.";
    private Activity activity;
    private Talk talk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BibleInstall.importHostLangs(activity);
        BibleInstall.install(activity, 1);
        talk = new Talk("Love", "Ann", new Date(), 1);
        talk.save();
        // Arguments are order, indent, text and talk, so "Introduction" sits at indent 0 and the
        // reference paragraph at indent 1.
        new Paragraf(0, 0, "Introduction", talk).save();
        new Paragraf(1, 1, "Read John 3:16", talk).save();
    }

    @Test
    public void textExportListsReferencesWithTheirVerses() {
        // Title line, speaker line, then each paragraph with one tab per indent level. The
        // reference line follows its paragraph at that paragraph's indent: "\tRead John 3:16" is
        // followed by "\t(John 3:16 : ...)".
        assertEquals("Love\nAnn\nIntroduction\n\tRead John 3:16\n\t(John 3:16 : " + VERSE + ")\n",
                new TextExporter(activity, new NwtUtils(activity, 1)).exportNote(talk));
    }

    @Test
    public void printExportListsReferencesWithTheirVerses() {
        String html = new Printer(activity, new NwtUtils(activity, 1)).exportNote(talk);
        // The html is passed as the message, so a failing match prints the whole export.
        assertTrue(html, html.contains("Read John 3:16\n<br/><span style=\"font-style:italic;font-size:80%;\">("
                + "<span style='font-weight:bold'>John 3:16</span> : " + VERSE + ")</span><br/></p>"));
    }
}
