/*
 * Drives a talk's note screen in Robolectric the way a user would. The constructor saves a talk
 * and its paragraphs, then starts NoteActivity on that talk. The other methods find rows, tap
 * them, open the paragraph editor, pick menu, drawer and popup items, and fill in or click
 * dialogs. Each action ends with idle(), which runs the main looper for 50 ms of fake time so the
 * UI has settled before the next lookup. The static helpers work on any dialog or popup, while the
 * instance methods all go through the one controller made in the constructor.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a talk's note screen, worked as a user works it. */
class NoteScreen {
    /**
     * Built and taken through setup() in the constructor; every instance lookup reaches the
     * activity through it.
     */
    final ActivityController<NoteActivity> controller;
    final Talk talk;

    /** A talk in that language (-1: none) with the given paragraphs (indent, text), on its note screen. */
    NoteScreen(int lang, Object... indentAndText) {
        talk = new Talk();
        talk.lang = lang;
        talk.title = "Talk";
        talk.speaker = "Ann";
        // Saved before its paragraphs so it has the id that they and the intent below refer to.
        talk.save();
        // Arguments come in pairs, so i steps by 2 and i / 2 is the paragraph's position: (0, "a",
        // 1, "b") makes paragraph 0 at indent 0 and paragraph 1 at indent 1. An odd count throws
        // ArrayIndexOutOfBoundsException on the unpaired last value, and a non-Integer indent
        // throws ClassCastException.
        for (int i = 0; i < indentAndText.length; i += 2) {
            new Paragraf(i / 2, (Integer) indentAndText[i], (String) indentAndText[i + 1], talk).save();
        }
        // setup() takes the activity through create, start and resume; idle() then lets work
        // posted during that run.
        controller = Robolectric.buildActivity(NoteActivity.class, intent(talk.getId(), null)).setup();
        idle();
    }

    /**
     * PARAGRAF_ID is left out altogether, not set to some default, when paragrafId is null.
     */
    static Intent intent(long talkId, Long paragrafId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("TALK_ID", talkId);
        return paragrafId == null ? intent : intent.putExtra("PARAGRAF_ID", paragrafId);
    }

    NoteActivity activity() {
        return controller.get();
    }

    List<Paragraf> paragrafs() {
        return talk.paragrafs();
    }

    ParagrafAdapter adapter() {
        return (ParagrafAdapter) list().getAdapter();
    }

    RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.paragraf_list);
    }

    /**
     * Idles first so the list has laid out. findViewHolderForAdapterPosition returns null for a
     * row that is not laid out, and then this throws NullPointerException.
     */
    View row(int position) {
        idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    TextView text(int position) {
        return (TextView) row(position).findViewById(R.id.textView);
    }

    void tap(int position) {
        text(position).performClick();
        idle();
    }

    /** A tap that selects, and one more: the editor on that paragraph. */
    ParagrafDialog edit(int position) {
        // The first tap only selects, so it is skipped when the paragraph is already current. For
        // example, position 2 with current 0 gets two taps, and position 2 with current 2 gets
        // one.
        if (adapter().getCurrentViewIndex() != position) tap(position);
        tap(position);
        // Takes whatever dialog Robolectric saw last, so this relies on the final tap having shown
        // the editor; any other dialog fails the cast.
        return (ParagrafDialog) ShadowDialog.getLatestDialog();
    }

    void menu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        idle();
    }

    /**
     * Clicks every row whose item id matches, passing a fresh view built by the adapter; no match
     * just idles.
     */
    void drawer(int id) {
        ListView items = (ListView) activity().findViewById(R.id.navigation_drawer);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemIdAtPosition(i) == id) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, id);
            }
        }
        idle();
    }

    /** Picks the item of that title in the popup menu last shown. */
    static void popup(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Takes the first ListView found anywhere in the popup's content tree.
        ListView items = views(window.getContentView(), ListView.class).get(0);
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the item's toString(), and every matching row is clicked, not only the
            // first.
            if (items.getItemAtPosition(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** The views of that type in the tree, in order. */
    static <T> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first and pre-order: a view comes before its children, so index 0 is the topmost
        // match.
        if (type.isInstance(v)) found.add(type.cast(v));
        // For a plain View the instanceof check ends the loop at once, as it has no children to
        // visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    static void type(Dialog editor, String text) {
        ((EditText) editor.findViewById(R.id.editText)).setText(text);
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs what is due now or within 50 ms of fake time; tasks posted with longer delays stay
     * queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
