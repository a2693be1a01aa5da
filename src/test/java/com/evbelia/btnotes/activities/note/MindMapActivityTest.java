/*
 * Checks how the mind map shows a talk and stores a dragged node. The first test saves a talk with
 * four paragraphs, giving the last one a stored x and y, and opens MindMapActivity with the talk's
 * id. It reads the root and node texts, the parent links and each node's layout margins. It then
 * drags a node with synthetic touch events and reloads the paragraph from the database. The second
 * test calls the static parents computation directly on unsaved paragraphs.
 */
package com.evbelia.btnotes.activities.note;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.Model;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MindMapActivityTest {

    @Test
    public void showsTheTalkAsATreeAndStoresADraggedNode() {
        Talk talk = new Talk();
        talk.title = "Faith";
        talk.save();
        // The indents are 0, 2, 1, 0; only the paragraph at index 3 gets a stored place (500,
        // 400).
        int[] indents = {0, 2, 1, 0};
        for (int i = 0; i < indents.length; i++) {
            Paragraf p = new Paragraf(i, indents[i], "<b>P" + i + "</b>", talk);
            if (i == 3) {
                p.x = 500;
                p.y = 400;
            }
            p.save();
        }
        MindMapActivity activity = Robolectric.buildActivity(MindMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MindMapActivity.class).putExtra("TALK_ID", talk.getId())).setup().get();
        MindMapActivity.MapView map = (MindMapActivity.MapView) activity.findViewById(R.id.map);

        assertEquals("Faith", map.root.getText().toString());
        // The node text is "P0", although the paragraph holds "<b>P0</b>", so the markup is not
        // shown as text.
        assertEquals("P0", map.nodes[0].getText().toString());
        // P1 and P2 hang under P0 whatever their indent, P3 under the root at its stored place
        assertArrayEquals(new int[]{-1, 0, 0, -1}, map.parents);
        // Nodes without a stored place are expected at multiples of 140 across and 60 down. The
        // node at index 3 sits exactly at its stored coordinates.
        assertPlace(map.nodes[1], 2 * 140, 2 * 60);
        assertPlace(map.nodes[2], 2 * 140, 3 * 60);
        assertPlace(map.nodes[3], 500, 400);

        TextView node = map.nodes[0];
        // Down at (10,10) and move to (60,40) is a drag of (50,30). The stored place of 190 and 90
        // therefore means P0 started at (140,60), and the position is written on release.
        touch(node, MotionEvent.ACTION_DOWN, 10, 10);
        touch(node, MotionEvent.ACTION_MOVE, 60, 40);
        touch(node, MotionEvent.ACTION_UP, 60, 40);
        Paragraf stored = Model.load(Paragraf.class, talk.paragrafs().get(0).getId());
        assertEquals(140 + 50, stored.x);
        assertEquals(60 + 30, stored.y);
    }

    @Test
    public void aParagrafHangsUnderTheNearestEarlierSmallerIndent() {
        List<Paragraf> ps = new ArrayList<>();
        for (int indent : Arrays.asList(1, 3, 2, 2, 0, 4, 1)) {
            ps.add(new Paragraf(ps.size(), indent, "", null));
        }
        // Each parent index is the nearest earlier paragraph with a smaller indent, or -1 if there
        // is none. For indent 2 at index 2, index 1 (indent 3) is skipped and index 0 (indent 1)
        // is taken. For indent 1 at index 6, index 5 (indent 4) is skipped and index 4 (indent 0)
        // is taken. Indent 0 at index 4 has no smaller one before it, so it gets -1.
        assertArrayEquals(new int[]{-1, 0, 0, 0, -1, 4, 4}, MindMapActivity.parents(ps));
    }

    private static void assertPlace(TextView node, int x, int y) {
        // The node's place is read from its FrameLayout margins, leftMargin for x and topMargin
        // for y.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) node.getLayoutParams();
        assertEquals(x, lp.leftMargin);
        assertEquals(y, lp.topMargin);
    }

    private static void touch(TextView node, int action, float x, float y) {
        // Down time and event time are both the current uptime and the meta state is 0. The event
        // goes straight to the node's dispatchTouchEvent, so no parent can intercept it.
        long now = SystemClock.uptimeMillis();
        node.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
