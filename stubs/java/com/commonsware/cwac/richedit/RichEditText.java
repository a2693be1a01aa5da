// Stand-in for the CWAC richedit library (com.commonsware.cwac.richedit), which no registry serves.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText whose selection takes bold, italic, underline and strikethrough, kept as spans.
 */
public class RichEditText extends EditText {
    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new SpanEffect() {
        boolean isSpan(Object span) {
            return span instanceof UnderlineSpan;
        }

        Object newSpan() {
            return new UnderlineSpan();
        }
    };
    public static final Effect<Boolean> STRIKETHROUGH = new SpanEffect() {
        boolean isSpan(Object span) {
            return span instanceof StrikethroughSpan;
        }

        Object newSpan() {
            return new StrikethroughSpan();
        }
    };
    private static final Effect<?>[] EFFECTS = {BOLD, ITALIC, UNDERLINE, STRIKETHROUGH};

    private OnSelectionChangedListener selectionListener;

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <T> void applyEffect(Effect<T> effect, T value) {
        effect.applyToSelection(this, value);
    }

    public boolean hasEffect(Effect<?> effect) {
        return effect.existsInSelection(this);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    public void setColorPicker(ColorPicker picker) {
        // This stand-in offers no colour action of its own, so there is nothing to ask the picker.
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null) {
            List<Effect<?>> active = new ArrayList<Effect<?>>();
            for (Effect<?> effect : EFFECTS) {
                if (effect.existsInSelection(this)) active.add(effect);
            }
            selectionListener.onSelectionChanged(selStart, selEnd, active);
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> activeEffects);
    }

    /**
     * An on/off effect kept as one kind of span over the text.
     */
    private abstract static class SpanEffect extends Effect<Boolean> {
        abstract boolean isSpan(Object span);

        abstract Object newSpan();

        @Override
        boolean existsInSelection(RichEditText editor) {
            Editable text = editor.getText();
            int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
            int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
            for (Object span : text.getSpans(start, end, Object.class)) {
                if (isSpan(span)) return true;
            }
            return false;
        }

        @Override
        void applyToSelection(RichEditText editor, Boolean value) {
            Editable text = editor.getText();
            int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
            int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
            for (Object span : text.getSpans(start, end, Object.class)) {
                if (!isSpan(span)) continue;
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                int flags = text.getSpanFlags(span);
                text.removeSpan(span);
                // the parts outside the selection keep the effect
                if (spanStart < start) text.setSpan(newSpan(), spanStart, start, flags);
                if (spanEnd > end) text.setSpan(newSpan(), end, spanEnd, flags);
            }
            if (value && start < end) text.setSpan(newSpan(), start, end, Editable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    private static class StyleEffect extends SpanEffect {
        private final int style;

        StyleEffect(int style) {
            this.style = style;
        }

        @Override
        boolean isSpan(Object span) {
            return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
        }

        @Override
        Object newSpan() {
            return new StyleSpan(style);
        }
    }
}
