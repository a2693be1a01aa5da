package com.evbelia.btnotes.activities.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.Model;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;

import java.util.List;

/**
 * Shows a talk as a map: the title at the root and each paragraf joined to its parent. A node
 * stands at the paragraf's stored x/y, or by its depth and order while none is stored; dragging
 * a node stores where it was left.
 */
public class MindMapActivity extends AppCompatActivity {
    private static final int COLUMN = 140;
    private static final int ROW = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mind_map);
        MapView map = (MapView) findViewById(R.id.map);

        Talk talk = Model.load(Talk.class, getIntent().getLongExtra("TALK_ID", -1));
        List<Paragraf> paragrafs = talk.paragrafs();
        int[] parents = parents(paragrafs);
        int[] depth = new int[paragrafs.size()];
        float density = getResources().getDisplayMetrics().density;

        map.root = node(talk.title, 0, 0);
        map.addView(map.root);
        map.nodes = new TextView[paragrafs.size()];
        map.parents = parents;
        for (int i = 0; i < paragrafs.size(); i++) {
            final Paragraf p = paragrafs.get(i);
            depth[i] = parents[i] == -1 ? 1 : depth[parents[i]] + 1;
            TextView node = p.x != -1 && p.y != -1 ? node(Html.fromHtml(p.text).toString().trim(), p.x, p.y)
                    : node(Html.fromHtml(p.text).toString().trim(), (int) (depth[i] * COLUMN * density), (int) ((i + 1) * ROW * density));
            node.setOnTouchListener(new View.OnTouchListener() {
                private float downX, downY;
                private int startX, startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // The scroll views leave the drag to the node.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            downX = event.getRawX();
                            downY = event.getRawY();
                            startX = lp.leftMargin;
                            startY = lp.topMargin;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            lp.leftMargin = Math.max(0, startX + (int) (event.getRawX() - downX));
                            lp.topMargin = Math.max(0, startY + (int) (event.getRawY() - downY));
                            v.requestLayout();
                            break;
                        case MotionEvent.ACTION_UP:
                            p.x = lp.leftMargin;
                            p.y = lp.topMargin;
                            p.save();
                            break;
                    }
                    return true;
                }
            });
            map.nodes[i] = node;
            map.addView(node);
        }
    }

    private TextView node(String text, int x, int y) {
        TextView node = new TextView(this);
        node.setText(text);
        node.setMaxWidth((int) (COLUMN * 2 * getResources().getDisplayMetrics().density));
        node.setMaxLines(3);
        node.setPadding(12, 8, 12, 8);
        node.setBackgroundColor(0xFFC5CAE9);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        node.setLayoutParams(lp);
        return node;
    }

    /**
     * For each paragraf the index of the nearest earlier one with a smaller indent, -1 (the root)
     * when there is none.
     */
    static int[] parents(List<Paragraf> paragrafs) {
        int[] parents = new int[paragrafs.size()];
        for (int i = 0; i < paragrafs.size(); i++) {
            parents[i] = -1;
            for (int j = i - 1; j >= 0; j--) {
                if (paragrafs.get(j).indent < paragrafs.get(i).indent) {
                    parents[i] = j;
                    break;
                }
            }
        }
        return parents;
    }

    /**
     * Holds the nodes and draws a line from each to its parent under them.
     */
    public static class MapView extends FrameLayout {
        TextView root;
        TextView[] nodes = new TextView[0];
        int[] parents;
        private final Paint paint = new Paint();

        public MapView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStrokeWidth(3);
            paint.setColor(context.getResources().getColor(R.color.primary));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            for (int i = 0; i < nodes.length; i++) {
                View from = nodes[i];
                View to = parents[i] == -1 ? root : nodes[parents[i]];
                canvas.drawLine(from.getLeft(), from.getTop() + from.getHeight() / 2,
                        to.getLeft() + to.getWidth() / 2, to.getBottom(), paint);
            }
            super.dispatchDraw(canvas);
        }
    }
}
