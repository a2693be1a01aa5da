/*
 * Checks that a comment pasted with bold and italic spans keeps both styles after it is stored and
 * shown again. The test selects the only paragraph, opens the comment dialog from the menu and
 * puts styled text into its field. It confirms the dialog, reopens the comment from the row's
 * comment icon, and reads the style at chosen offsets through styleAt.
 */
package com.evbelia.btnotes.activities.note;

import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.evbelia.btnotes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommentXhtmlTest {

    /**
     * Returns the Typeface style at one character by OR-ing the styles of every StyleSpan over the
     * range at..at+1, starting from NORMAL. A character under both a bold and an italic span gives
     * BOLD|ITALIC, and one under no span gives NORMAL.
     */
    private static int styleAt(Spanned text, int at) {
        int style = Typeface.NORMAL;
        for (StyleSpan span : text.getSpans(at, at + 1, StyleSpan.class)) style |= span.getStyle();
        return style;
    }

    @Test
    public void boldAndItalicCommentIsStoredAndReadBackWithBoth() {
        NoteScreen screen = new NoteScreen(-1, 0, "A");
        screen.tap(0);
        screen.menu(R.id.action_comment);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        // styled text as a paste brings it
        ((EditText) comment.findViewById(R.id.comment_text)).setText(Html.fromHtml("<b>Ask</b> <i>why</i> now"));
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NoteScreen.idle();

        screen.row(0).findViewById(R.id.comment).performClick();
        Spanned shown = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.comment_text)).getText();
        // In "Ask why now", offset 2 is the 'k' of the bold word and 3 is the following space.
        // Offset 4 is the 'w' of the italic word and 8 is the 'n' of "now". The space at 3 must
        // read NORMAL, so the bold span ends where the word does.
        assertEquals("Ask why now", shown.toString());
        assertEquals(Typeface.BOLD, styleAt(shown, 2));
        assertEquals(Typeface.NORMAL, styleAt(shown, 3));
        assertEquals(Typeface.ITALIC, styleAt(shown, 4));
        assertEquals(Typeface.NORMAL, styleAt(shown, 8));
    }
}
