/*
 * Tests the search result screen by saving talks with paragraphs, starting SearchResultActivity
 * with an ACTION_SEARCH intent, and reading its count label and list. The cases cover matching
 * every word whatever its case, with markup dropped from the shown text. They also cover paging
 * fifty rows at a time with a footer until all are loaded, a new search through onNewIntent,
 * opening a talk at the tapped paragraph, and the Up target. search() must run before anything
 * reads activity or list, since it sets both.
 */
package com.evbelia.btnotes.activities.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.NoteActivity;
import com.evbelia.btnotes.activities.talk.TalksActivity;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    /**
     * Both set by search(), which builds a fresh activity each time it is called.
     */
    private SearchResultActivity activity;
    private ListView list;

    @Test
    public void everyWordMustOccurWhateverItsCaseAndTheCountShows() {
        Talk talk = talk();
        // This paragraph must match despite the bold tags, and its row must show the text without
        // them.
        paragraf(talk, "Faith and <b>HOPE</b>");
        paragraf(talk, "hope, not faith");
        paragraf(talk, "faith alone");
        // Only the first two paragraphs hold both words; "faith alone" lacks "hope", so the count
        // is 2.
        search("hope Faith");
        assertEquals("Results: 2", ((TextView) activity.findViewById(R.id.result_count)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Faith and HOPE", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.paragraf)).getText().toString());
    }

    @Test
    public void rowsLoadFiftyAtATimeThenTheFooterGoes() {
        Talk talk = talk();
        // 120 hits load as pages of 50, 50 and 20.
        for (int i = 0; i < 120; i++) paragraf(talk, "grace " + i);
        search("grace");
        // getCount includes footer views, hence the subtraction: one page of 50 with the footer
        // still there.
        assertEquals(50, list.getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // Scrolling to the last position, footer included, asks for the next page. Two more loads
        // are needed, five tries are allowed, and the loop stops as soon as the footer is gone.
        for (int i = 0; i < 5 && list.getFooterViewsCount() > 0; i++) {
            list.setSelection(list.getCount() - 1);
            idle();
        }
        assertEquals(0, list.getFooterViewsCount());
        // With no footer left, getCount is the 120 rows alone.
        assertEquals(120, list.getCount());
    }

    @Test
    public void aNewSearchReplacesTheRowsAndPagesAgain() {
        Talk talk = talk();
        paragraf(talk, "hope");
        for (int i = 0; i < 60; i++) paragraf(talk, "grace " + i);
        search("hope");
        // One hit fits on one page, so there is no footer.
        assertEquals(0, list.getFooterViewsCount());
        // Delivered to the live activity directly rather than by starting another one.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "grace"));
        idle();
        assertEquals("Results: 60", ((TextView) activity.findViewById(R.id.result_count)).getText().toString());
        // 60 hits: a fresh first page of 50 with the footer back.
        assertEquals(50, list.getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void tappingARowOpensTheTalkAtThatParagraph() {
        Talk talk = talk();
        paragraf(talk, "intro");
        Paragraf hit = paragraf(talk, "love");
        search("love");
        // Only "love" matches, so position 0 is that paragraph, not the first one saved.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(talk.getId().longValue(), intent.getLongExtra("TALK_ID", -1));
        assertEquals(hit.getId().longValue(), intent.getLongExtra("PARAGRAF_ID", -1));
    }

    @Test
    public void upGoesBackToTheTalks() {
        search("x");
        // Robolectric's activity manager does not act on navigateUpTo: the Up intent is checked
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // getSupportParentActivityIntent gives the Up target without navigating anywhere.
        assertEquals(TalksActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    private void search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        idle();
        list = (ListView) activity.findViewById(R.id.search_result_list);
    }

    private static void idle() {
        // Runs main-looper work due within 100 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Talk talk() {
        Talk talk = new Talk();
        talk.title = "Talk";
        talk.save();
        return talk;
    }

    private static Paragraf paragraf(Talk talk, String text) {
        // Position and indent are 0 for all; only the text matters to these searches.
        Paragraf p = new Paragraf(0, 0, text, talk);
        p.save();
        return p;
    }
}
