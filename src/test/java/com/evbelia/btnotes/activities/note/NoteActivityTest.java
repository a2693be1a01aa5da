/*
 * Drives the note screen through NoteScreen and checks both what it shows and the Paragraf rows it
 * saves. The tests tap rows to select them, and a second tap opens the ParagrafDialog editor. They
 * also trigger menu items and call the drag and swipe callbacks directly. They cover saving and
 * dropping edits, adding, moving, indenting, deleting and undoing paragraphs, colour, tags and
 * comments. Other tests cover Bible reference lookup, editor state across recreation and the
 * created timestamp.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.BibleInstall;
import com.evbelia.btnotes.common.helper.SimpleItemTouchHelperCallback;
import com.evbelia.btnotes.common.views.calendarstock.ColorPickerSwatch;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Tag;
import com.evbelia.btnotes.model.TagParagraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.btnotes.model.Verse;
import com.evbelia.nwtutils.NwtUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static com.evbelia.btnotes.activities.note.NoteScreen.click;
import static com.evbelia.btnotes.activities.note.NoteScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    /**
     * Text typed and then expected back from the database in several steps.
     */
    private static final String SAVED = "Saved";

    /**
     * Takes whatever dialog Robolectric saw last, so it must be called only while the paragraph
     * editor is the latest dialog; another dialog type fails the cast.
     */
    private static ParagrafDialog editor() {
        return (ParagrafDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Joins the indents into a string of digits, for example 1, 1, 2, 2, 3 as "11223". This lets a
     * single assertion check the order and levels of all paragraphs.
     */
    private static String indents(List<Paragraf> ps) {
        String s = "";
        for (Paragraf p : ps) s += p.indent;
        return s;
    }

    /** English installed from the Bible host, with a talk citing John 3:16 in it. */
    private static Paragraf installEnglishAndCiteJohn316() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BibleInstall.importHostLangs(activity);
        BibleInstall.install(activity, 1);
        Talk other = new Talk();
        other.title = "Other";
        other.speaker = "Bob";
        other.save();
        Paragraf cited = new Paragraf(0, 0, "Love: John 3:16", other);
        cited.save();
        // Each verse id that NwtUtils resolves for "John 3:16" in language 1 is saved as a Verse
        // tied to the cited paragraph. This link is what later lets the editor find the other talk
        // that cites the same verse.
        for (String id : new NwtUtils(activity, 1).getReferences("John 3:16").get(0).getVerseIds()) {
            new Verse(id, cited, "John 3:16").save();
        }
        return cited;
    }

    @Test
    public void paragraphsShowTheirLookAndASecondTapOpensTheEditor() {
        NoteScreen screen = new NoteScreen(-1, 0, "<p dir=\"ltr\">Intro</p>\n", 2, "<b>Point</b>");
        Paragraf point = screen.paragrafs().get(1);
        // The colour is stored as the decimal string of the signed ARGB int, the same form the
        // colour picker test expects.
        point.color = String.valueOf(0xFFFFF59D);
        point.comment = "Ask";
        point.save();
        Tag tag = new Tag("faith");
        tag.save();
        new TagParagraf(tag, point).save();
        screen.activity().refreshAdapter();

        assertEquals("Intro", screen.text(0).getText().toString());
        assertEquals("Point", screen.text(1).getText().toString());
        float density = screen.activity().getResources().getDisplayMetrics().density;
        // An indent of 2 is expected as 40dp of left margin, rounded to the nearest pixel. At
        // density 1.5 that is (int)(60 + 0.5), which is 60.
        assertEquals((int) (40 * density + 0.5f), ((ViewGroup.MarginLayoutParams) screen.row(1).getLayoutParams()).leftMargin);
        assertTrue(screen.text(0).getTextSize() > screen.text(1).getTextSize());
        // The stored colour is expected back as the row background's GradientDrawable colour.
        assertEquals(0xFFFFF59D, ((GradientDrawable) screen.row(1).getBackground()).getColor().getDefaultColor());
        assertEquals(View.VISIBLE, screen.row(1).findViewById(R.id.tag).getVisibility());
        assertEquals(View.VISIBLE, screen.row(1).findViewById(R.id.comment).getVisibility());
        assertEquals(View.GONE, screen.row(0).findViewById(R.id.tag).getVisibility());

        // The first tap only makes row 1 current and opens no dialog. The second tap on the same
        // row opens the editor.
        screen.tap(1);
        assertEquals(1, screen.adapter().getCurrentViewIndex());
        assertNull(ShadowDialog.getLatestDialog());
        screen.tap(1);
        assertTrue(editor().isShowing());
        assertEquals("Point", ((TextView) editor().findViewById(R.id.editText)).getText().toString());
        click(editor(), R.id.buttonOk);
        // Pressing OK on unchanged text keeps the stored markup, rather than replacing it with the
        // plain text shown in the editor.
        assertEquals("<b>Point</b>", screen.paragrafs().get(1).text);
        TextView title = null;
        // The toolbar title is found as the TextView that shows "Talk".
        for (TextView t : NoteScreen.views(screen.activity().findViewById(R.id.toolbar), TextView.class)) {
            if ("Talk".contentEquals(t.getText())) title = t;
        }
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void editorSavesOnOkAddsNextOnesAndDropsOnCancelOrBack() {
        NoteScreen screen = new NoteScreen(-1, 1, "Intro");
        type(screen.edit(0), "Saved");
        click(editor(), R.id.buttonOk);
        assertFalse(editor().isShowing());
        assertEquals(SAVED, screen.paragrafs().get(0).text);
        assertEquals("Saved", screen.text(0).getText().toString());

        type(screen.edit(0), "Dropped");
        click(editor(), R.id.buttonCancel);
        type(screen.edit(0), "Dropped");
        // Back is delivered through onKeyUp. Like Cancel, it closes the editor without saving.
        editor().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(editor().isShowing());
        assertEquals(SAVED, screen.paragrafs().get(0).text);

        // Starting from one paragraph at indent 1, four additions give "11223". "next" adds one at
        // the same indent and Ctrl+Shift+Enter adds one a level deeper. Ctrl+Enter keeps that
        // level and nextRight adds one deeper again. The editor stays open and the last new
        // paragraph, index 4, is current.
        click(screen.edit(0), R.id.next);
        type(editor(), "Second");
        editor().onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
        editor().onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_CTRL_ON));
        click(editor(), R.id.nextRight);
        assertTrue(editor().isShowing());
        List<Paragraf> ps = screen.paragrafs();
        assertEquals("11223", indents(ps));
        assertEquals("Second", ps.get(1).text);
        assertEquals(4, screen.adapter().getCurrentViewIndex());
    }

    @Test
    public void editorListsTheReferencesTypedAndOpensTalksCitingThem() throws Exception {
        Paragraf cited = installEnglishAndCiteJohn316();
        NoteScreen screen = new NoteScreen(1, 0, "Intro");
        ListView refs = (ListView) screen.edit(0).findViewById(R.id.search_result_list);
        // The reference list stays empty until text is typed.
        assertEquals(0, refs.getCount());
        type(editor(), "Read John 3:16");
        // The reference list fills only after the main looper is advanced by 1100 ms, so the
        // lookup runs on a delayed post within that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, refs.getCount());
        TextView text = (TextView) editor().findViewById(R.id.editText);
        // With a reference shown, the text field is expected to keep at least three lines of
        // height while the list also gets some height.
        assertTrue(text.getHeight() >= 3 * text.getLineHeight() && refs.getHeight() > 0);
        View row = refs.getAdapter().getView(0, null, refs);
        assertEquals("John 3:16", ((TextView) row.findViewById(R.id.reference)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().startsWith("For God so loved"));

        // The history button opens a list of talks that cite the verse. Picking the first one
        // starts NoteActivity with the ids of the other talk and its citing paragraph.
        row.findViewById(R.id.history).performClick();
        ListView talks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.talk_list);
        talks.getAdapter().getView(0, null, talks).performClick();
        Intent open = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals((long) cited.talk.getId(), open.getLongExtra("TALK_ID", -1));
        assertEquals((long) cited.getId(), open.getLongExtra("PARAGRAF_ID", -1));
        NoteActivity other = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        NoteScreen.idle();
        // Opening that intent makes the cited paragraph, at index 0, the current one.
        assertEquals(0, ((ParagrafAdapter) ((RecyclerView) other.findViewById(R.id.paragraf_list)).getAdapter()).getCurrentViewIndex());
    }

    @Test
    public void paragraphsMoveIndentAddAndDeleteWithUndo() {
        NoteScreen screen = new NoteScreen(-1, 0, "A", 0, "B", 0, "C");
        RecyclerView list = screen.list();
        SimpleItemTouchHelperCallback drag = new SimpleItemTouchHelperCallback(screen.adapter());
        // Moving position 0 onto position 2 turns A, B, C into B, C, A. Swiping C, now at position
        // 1, toward END indents it, which gives "010".
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        drag.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.END);
        assertEquals("B", screen.paragrafs().get(0).text);
        assertEquals("C", screen.paragrafs().get(1).text);
        assertEquals("010", indents(screen.paragrafs()));

        // Paragraph B at indent 0 goes right twice and left once, ending at 1. Adding after it and
        // then adding indented each insert a paragraph even though their editors are cancelled.
        // The new paragraphs take indents 1 and 2, so the order becomes B, new, new, C, A.
        screen.tap(0);
        screen.menu(R.id.action_move_right);
        screen.menu(R.id.action_move_right);
        screen.menu(R.id.action_move_left);
        screen.menu(R.id.action_add_after);
        click(editor(), R.id.buttonCancel);
        screen.menu(R.id.action_add_indented);
        click(editor(), R.id.buttonCancel);
        assertEquals("11210", indents(screen.paragrafs()));

        screen.tap(3);
        // Deleting C drops the count to 4. The snackbar's undo action puts it back at index 3 with
        // the same indents.
        screen.menu(R.id.action_delete);
        assertEquals(4, screen.paragrafs().size());
        screen.activity().findViewById(android.support.design.R.id.snackbar_action).performClick();
        NoteScreen.idle();
        assertEquals("C", screen.paragrafs().get(3).text);
        assertEquals("11210", indents(screen.paragrafs()));
    }

    @Test
    public void colourTagsAndCommentOfTheSelectedParagraph() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.tap(0);
        screen.menu(R.id.action_color);
        // The colour picker is a DialogFragment under the tag "cal". Its second ColorPickerSwatch
        // stores 0xFFFFF59D for the paragraph.
        DialogFragment picker = (DialogFragment) screen.activity().getFragmentManager().findFragmentByTag("cal");
        NoteScreen.views(picker.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class).get(1).performClick();
        NoteScreen.idle();
        assertEquals(String.valueOf(0xFFFFF59D), screen.paragrafs().get(0).color);

        screen.menu(R.id.action_tags);
        TagDialog tags = (TagDialog) ShadowDialog.getLatestDialog();
        // A tag is created in the tag dialog and confirmed. The test then expects exactly one
        // TagParagraf row and a visible tag icon on the row.
        click(tags, R.id.add_tag);
        ((EditText) tags.findViewById(R.id.edit_tag)).setText("faith");
        click(tags, R.id.add_tag_ok);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NoteScreen.idle();
        assertEquals(1, new com.activeandroid.query.Select().from(TagParagraf.class).execute().size());
        assertEquals(View.VISIBLE, screen.row(0).findViewById(R.id.tag).getVisibility());

        screen.menu(R.id.action_comment);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment_text)).setText("Ask why");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NoteScreen.idle();
        // The stored comment is only checked to contain the text. Reopening it from the row's
        // comment icon must show exactly "Ask why".
        assertTrue(screen.paragrafs().get(0).comment.contains("Ask why"));
        screen.row(0).findViewById(R.id.comment).performClick();
        assertEquals("Ask why", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void selectedParagraphShowsItsReferencesAndTheEditorLooksUpTheSelection() throws Exception {
        installEnglishAndCiteJohn316();
        NoteScreen screen = new NoteScreen(1, 0, "Read John 3:16");
        screen.tap(0);
        ListView refs = (ListView) screen.activity().findViewById(R.id.reference_list);
        // Selecting the paragraph lists the reference found in its text.
        assertEquals("John 3:16", refs.getAdapter().getItem(0).toString());

        // A resolvable activity is registered for ParagrafDialog.SEARCH_ACTION, so the dictionary
        // button has somewhere to send the query.
        ResolveInfo dictionary = new ResolveInfo();
        dictionary.activityInfo = new ActivityInfo();
        dictionary.activityInfo.packageName = "dict";
        dictionary.activityInfo.name = "dict.Search";
        shadowOf(screen.activity().getPackageManager()).addResolveInfoForIntent(new Intent(ParagrafDialog.SEARCH_ACTION), dictionary);
        EditText text = (EditText) screen.edit(0).findViewById(R.id.editText);
        // The selection 5..9 of "Read John 3:16" is "John".
        text.setSelection(5, 9);
        List<Button> actions = NoteScreen.views(editor().findViewById(R.id.rich_text_actions), Button.class);
        // Rich-text action button 4 starts the search intent with the selection as EXTRA_QUERY.
        // Button 5 opens a web search URL built from the language code and the selected word.
        actions.get(4).performClick();
        assertEquals("John", shadowOf(screen.activity()).getNextStartedActivity().getStringExtra(ParagrafDialog.EXTRA_QUERY));
        actions.get(5).performClick();
        NoteScreen.idle();
        assertEquals("http://www.langhost.example/wol/E/?q=John", shadowOf(screen.activity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutALanguageTheWebLookupDoesNothing() {
        NoteScreen screen = new NoteScreen(-1, 0, "John");
        ((EditText) screen.edit(0).findViewById(R.id.editText)).setSelection(0, 4);
        // With this screen's setup, the web lookup button starts no activity.
        NoteScreen.views(editor().findViewById(R.id.rich_text_actions), Button.class).get(5).performClick();
        NoteScreen.idle();
        assertNull(shadowOf(screen.activity()).getNextStartedActivity());
    }

    /** ParagrafDialogOld's layout (SDK 19 and lower), read from layout/ as SDK 35 picks layout-v20. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyButtonOfTheOldEditorCanBeScrolledTo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog old = new Dialog(activity);
        // The layout is inflated through an XML parser opened on the asset path, so resource
        // qualifiers cannot swap in the v20 layout.
        old.setContentView(LayoutInflater.from(activity).inflate(activity.getAssets().openXmlResourceParser("res/layout/edit_paraf_dialog.xml"), null));
        old.show();
        NoteScreen.idle();
        for (int id : new int[]{R.id.imgPicker, R.id.color, R.id.buttonCancel, R.id.buttonOk, R.id.next, R.id.nextRight}) {
            View button = old.findViewById(id);
            // Each button asks its parents to scroll it into view immediately. The visible rect
            // must then be as wide as the button, meaning it is not clipped sideways.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            Rect seen = new Rect();
            assertTrue(button.getGlobalVisibleRect(seen) && seen.width() == button.getWidth());
        }
    }

    @Test
    public void openEditorKeepsItsTextAcrossRecreation() {
        NoteScreen screen = new NoteScreen(-1, 0, "A", 0, "B");
        type(screen.edit(1), "Unsaved");
        // After recreation the editor must reopen with the unsaved typed text and row 1 still
        // current. The stored text must remain "B" until OK is pressed.
        screen.controller.recreate();
        NoteScreen.idle();
        assertTrue(editor().isShowing());
        assertEquals("Unsaved", ((TextView) editor().findViewById(R.id.editText)).getText().toString());
        assertEquals(1, screen.adapter().getCurrentViewIndex());
        assertEquals("B", screen.paragrafs().get(1).text);
    }

    @Test
    public void theLastParagraphStaysOnDelete() {
        NoteScreen screen = new NoteScreen(-1, 0, "Only");
        screen.tap(0);
        // Deleting the only paragraph keeps it and shows no undo snackbar.
        screen.menu(R.id.action_delete);
        assertEquals(1, screen.paragrafs().size());
        assertNull(screen.activity().findViewById(android.support.design.R.id.snackbar_action));
    }

    @Test
    public void swipingToTheStartStopsAtIndentZero() {
        NoteScreen screen = new NoteScreen(-1, 1, "A");
        SimpleItemTouchHelperCallback swipe = new SimpleItemTouchHelperCallback(screen.adapter());
        // Two START swipes on indent 1 stop at 0 instead of going below it.
        swipe.onSwiped(screen.list().findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        swipe.onSwiped(screen.list().findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(0, screen.paragrafs().get(0).indent);
    }

    @Test
    public void createdChangesOnlyWhenTheTextDoes() {
        NoteScreen screen = new NoteScreen(-1, 0, SAVED);
        screen.edit(0);
        // OK with unchanged text leaves created null. Changing the text sets it, and the newline
        // is stored as "<br/>".
        click(editor(), R.id.buttonOk);
        assertNull(screen.paragrafs().get(0).created);
        type(screen.edit(0), "a\nb");
        click(editor(), R.id.buttonOk);
        assertEquals("a<br/>b", screen.paragrafs().get(0).text);
        assertNotNull(screen.paragrafs().get(0).created);
    }
}
