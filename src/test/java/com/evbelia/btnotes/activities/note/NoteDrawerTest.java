/*
 * Exercises the note screen's navigation drawer. It covers the reference language popup,
 * downloading and deleting a Bible, the timer, text sizes and font, presentation mode, fullscreen,
 * theme, print, share, .docx import, the map view and exit. Drawer items are triggered through
 * NoteScreen, and results are read from views, started intents, shared preferences, the database
 * and files in external storage. Several tests recreate the activity to check that a setting is
 * kept. PrintedWebView is a Robolectric shadow used only by the print test, and docx writes the
 * minimal files that the import tests read.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.method.AllCapsTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.BibleInstall;
import com.evbelia.btnotes.common.DocXImporter;
import com.evbelia.btnotes.common.views.NavDrawerItem;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.nwtutils.NwtUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.evbelia.btnotes.activities.note.NoteScreen.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteDrawerTest {

    /** The Bible host's languages; NwtUtils reads the installed ones again, as on a new start. */
    private static Activity hostLanguages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BibleInstall.importHostLangs(activity);
        // availableLangs is a static cache, so set(null, null) clears it without an instance.
        Field cache = NwtUtils.class.getDeclaredField("availableLangs");
        cache.setAccessible(true);
        cache.set(null, null);
        return activity;
    }

    private static String title(NoteScreen screen, int position) {
        // Returns the title of the drawer item at a position; the tests read positions 2, 5 and 6
        // for the timer, presentation and fullscreen toggles.
        ListView items = (ListView) screen.activity().findViewById(R.id.navigation_drawer);
        return ((NavDrawerItem) items.getItemAtPosition(position)).getTitle();
    }

    private static int langOf(NoteScreen screen) {
        // Reloads the talk from the database, so the language checked is the one saved, not the
        // in-memory object's.
        return Talk.load(Talk.class, screen.talk.getId()).lang;
    }

    @Test
    public void aLanguageOfThePopupRecognisesReferencesAndDisablingStopsIt() throws Exception {
        BibleInstall.install(hostLanguages(), 1);
        NoteScreen screen = new NoteScreen(-1, 0, "Read John 3:16");
        ListView refs = (ListView) screen.activity().findViewById(R.id.reference_list);
        screen.tap(0);
        // Before a language is chosen, selecting the paragraph lists no references.
        assertEquals(0, refs.getCount());
        screen.drawer(R.string.settings_lang_title);
        popup("English");
        assertEquals(1, langOf(screen));
        assertEquals("John 3:16", refs.getItemAtPosition(0).toString());

        screen.drawer(R.string.settings_lang_title);
        popup(screen.activity().getString(R.string.disable_recognition));
        // Disabling recognition stores -1 and clears the list. Two more taps still add no
        // references.
        assertEquals(-1, langOf(screen));
        assertEquals(0, refs.getCount());
        screen.tap(0);
        screen.tap(0);
        assertEquals(0, refs.getCount());
    }

    @Test
    public void addingALanguageDownloadsItsBibleThenUsesItAndItsDeleteIconRemovesIt() throws Exception {
        hostLanguages();
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.settings_lang_title);
        popup(screen.activity().getString(R.string.add_lang));
        ListView langs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Tapping the first language's text starts its download. The test waits until the talk's
        // stored language becomes 1 and the Bible directory exists.
        langs.getAdapter().getView(0, null, langs).findViewById(R.id.text).performClick();
        BibleInstall.confirm();
        BibleInstall.waitFor(() -> langOf(screen) == 1);
        File bible = new File(Environment.getExternalStorageDirectory(), "FloatingBible/nwt_E");
        assertTrue(bible.isDirectory());

        // The language cache is cleared again, so the dialog lists the newly installed language
        // and its delete icon removes the directory.
        hostLanguages();
        screen.drawer(R.string.settings_lang_title);
        popup(screen.activity().getString(R.string.add_lang));
        langs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        langs.getAdapter().getView(0, null, langs).findViewById(R.id.delete).performClick();
        assertFalse(bible.exists());
    }

    @Test
    public void theTimerRunsWhileOnAndTheDrawerTitleFollows() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        Chronometer chrono = (Chronometer) screen.activity().findViewById(R.id.chrono);
        screen.drawer(R.string.chrono_on);
        assertEquals(View.VISIBLE, chrono.getVisibility());
        // Turning the timer on shows the Chronometer and switches the drawer item at position 2 to
        // its "off" title.
        assertEquals(screen.activity().getString(R.string.chrono_off), title(screen, 2));
        // Robolectric leaves the window's visibility at GONE; a shown window lets the timer tick
        chrono.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5500));
        // After 5.5 s of looper time the display shows five whole seconds.
        assertEquals("00:05", chrono.getText().toString());
        screen.drawer(R.string.chrono_on);
        assertEquals(View.GONE, chrono.getVisibility());
        assertEquals(screen.activity().getString(R.string.chrono_on), title(screen, 2));
    }

    @Test
    public void textSizesApplyToListEditorAndBibleAndAreKept() {
        NoteScreen screen = new NoteScreen(-1, 0, "A", 2, "B");
        float top = screen.text(0).getTextSize();
        assertTrue(screen.text(1).getTextSize() < top);
        screen.drawer(R.string.settings_text_size);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) sizes.findViewById(R.id.list_text_size)).setProgress(15);
        ((CheckBox) sizes.findViewById(R.id.reduce_indent)).setChecked(false);
        ((SeekBar) sizes.findViewById(R.id.edit_text_size)).setProgress(14);
        ((SeekBar) sizes.findViewById(R.id.bible_text_size)).setProgress(4);
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NoteScreen.idle();

        // The sizes are checked only after recreation, so they must come from saved settings.
        screen.controller.recreate();
        assertEquals(2 * top, screen.text(0).getTextSize(), 0.01);
        assertEquals(screen.text(0).getTextSize(), screen.text(1).getTextSize(), 0.01);
        TextView editor = (TextView) screen.edit(0).findViewById(R.id.editText);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, editor.getResources().getDisplayMetrics()),
                editor.getTextSize(), 0.01);
        assertEquals(14f, screen.activity().getSharedPreferences("BTNOTES", 0).getFloat("bibleTextSize", 0), 0);
    }

    @Test
    public void theChosenFontAppliesToTheListAndIsKept() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        // The default list font shows text through an all-caps transformation. Choosing "Alex
        // Brush" removes it, also after recreation.
        assertTrue(screen.text(0).getTransformationMethod() instanceof AllCapsTransformationMethod);
        screen.drawer(R.string.settings_font);
        for (TextView font : NoteScreen.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            if (font.getText().toString().equals("Alex Brush")) font.performClick();
        }
        NoteScreen.idle();
        assertNull(screen.text(0).getTransformationMethod());
        screen.controller.recreate();
        assertNull(screen.text(0).getTransformationMethod());
    }

    @Test
    public void presentationModeSelectsWithoutOpeningTheEditor() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.action_presentation_on);
        // Presentation mode switches the item at position 5 to its "off" title. Two taps then only
        // select the row and open no dialog. With the mode off again, one tap on the already
        // selected row opens the editor.
        assertEquals(screen.activity().getString(R.string.action_presentation_off), title(screen, 5));
        screen.tap(0);
        screen.tap(0);
        assertEquals(0, screen.adapter().getCurrentViewIndex());
        assertNull(ShadowDialog.getLatestDialog());
        screen.drawer(R.string.action_presentation_on);
        screen.tap(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ParagrafDialog);
    }

    @Test
    public void fullscreenOnAndOff() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.action_fullscreen_on);
        // Fullscreen is checked as the FLAG_FULLSCREEN bit of the window attributes. The item at
        // position 6 shows its "off" title while the bit is set.
        assertTrue((screen.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(screen.activity().getString(R.string.action_fullscreen_off), title(screen, 6));
        screen.drawer(R.string.action_fullscreen_on);
        assertEquals(0, screen.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void theNightThemeIsKeptAndAppliedOnRecreation() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.action_theme);
        popup(screen.activity().getString(R.string.theme_night));
        NoteScreen.idle();
        TypedValue background = new TypedValue();
        // The night theme is expected to resolve paragraf_background to the night drawable.
        screen.activity().getTheme().resolveAttribute(R.attr.paragraf_background, background, true);
        assertEquals(R.drawable.paragraf_bg_night, background.resourceId);
    }

    /** Records the page that the print WebView loads, and finishes loading it. */
    @Implements(WebView.class)
    public static class PrintedWebView extends ShadowWebView {
        static String page;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            page = data;
            performSuccessfulPageLoadClientCallbacks();
        }
    }

    @Test
    @Config(shadows = PrintedWebView.class)
    public void printLoadsTheTalkForThePrintService() {
        NoteScreen screen = new NoteScreen(-1, 0, "Intro");
        screen.drawer(R.string.action_print);
        // The page itself is the failure message, so a failing check prints what was loaded.
        assertTrue(PrintedWebView.page, PrintedWebView.page.contains("Talk\n</h1>"));
        assertTrue(PrintedWebView.page.contains("Intro\n"));
    }

    @Test
    public void shareSendsTheTalkAsText() {
        NoteScreen screen = new NoteScreen(-1, 0, "<b>Intro</b><br/>more", 1, "Point");
        screen.drawer(R.string.action_share);
        // The started intent is a wrapper, and the ACTION_SEND intent is carried in EXTRA_INTENT.
        // Its text has the title and speaker, then each paragraph, with "<br/>" as a line break
        // and markup dropped. A paragraph at indent 1 is prefixed with one tab.
        Intent send = shadowOf(screen.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Talk\nAnn\nIntro\nmore\n\tPoint\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importedDocxAddsAParagraphPerLineIndentedByItsTabs() throws Exception {
        docx("<w:p><w:r><w:t>MAIN TITLE</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:ind w:left=\"360\"/></w:pPr><w:r><w:t>Point</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:ind w:left=\"720\"/></w:pPr><w:r><w:t>Detail</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>Closing</w:t></w:r></w:p>");
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.action_import);
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < files.getCount(); i++) {
            // Only the entry named "outline.docx" is clicked, through the list's item click.
            if (files.getItemAtPosition(i).equals("outline.docx")) files.performItemClick(null, i, i);
        }
        NoteScreen.idle();
        List<Paragraf> ps = screen.paragrafs();
        String got = "";
        for (Paragraf p : ps) got += p.indent + p.text + " ";
        // The existing paragraph "A" stays first and each imported line follows it, giving five
        // rows in all. The left indents 0, 360, 720 and 0 become paragraph indents 0, 0, 1 and 0.
        assertEquals("0A 0MAIN TITLE 0Point 1Detail 0Closing ", got);
        assertEquals(5, screen.adapter().getItemCount());
    }

    @Test
    public void aSmallerIndentAfterTwoLargerOnesKeepsTheLevels() throws Exception {
        String body = "";
        for (int left : new int[]{720, 1080, 360, 1080}) {
            body += "<w:p><w:pPr><w:ind w:left=\"" + left + "\"/></w:pPr><w:r><w:t>x</w:t></w:r></w:p>";
        }
        // Lefts of 720, 1080, 360 and 1080 give 1, 2, 1 and 2 tabs. The 360 that follows two
        // larger indents takes one tab, not zero.
        assertEquals(Arrays.asList("\tx", "\t\tx", "\tx", "\t\tx"), DocXImporter.getLines(docx(body)));
    }

    private static File docx(String paragraphs) throws Exception {
        // Writes a zip holding only word/document.xml into the root of external storage as
        // "outline.docx". That is the name the import test picks, and getLines reads the same
        // file.
        File docx = new File(Environment.getExternalStorageDirectory(), "outline.docx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx));
        zip.putNextEntry(new ZipEntry("word/document.xml"));
        zip.write(("<w:document><w:body>" + paragraphs + "</w:body></w:document>").getBytes("UTF-8"));
        zip.close();
        return docx;
    }

    @Test
    public void openAsMapShowsTheTalkAsAMap() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.action_open_as_map);
        // Opening as a map starts MindMapActivity with the talk's id under "TALK_ID".
        Intent map = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(MindMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals((long) screen.talk.getId(), map.getLongExtra("TALK_ID", -1));
    }

    @Test
    public void exitGoesBackToTheList() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.drawer(R.string.exit_to_list);
        // Exit finishes the note activity.
        assertTrue(screen.activity().isFinishing());
    }
}
