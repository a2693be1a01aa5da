/*
 * Stand-in for the MaaS360 rich text editor library (com.fiberlink.maas360.android.richtexteditor),
 * which no registry serves: an EditText whose content goes in and out as HTML through the
 * platform's Html.
 */
package com.fiberlink.maas360.android.richtexteditor;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends EditText {

    public interface ChangeListener {
        void onChange();
    }

    private final List<ChangeListener> changeListeners = new ArrayList<>();
    private final List<RichWebView.TextAnalyseListener> analyseListeners = new ArrayList<>();

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fireChange();
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void setHtml(String html) {
        CharSequence text = Html.fromHtml(html);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        setText(text.subSequence(0, end));
    }

    /**
     * The editor's form: one {@code <div dir="ltr">} a line, with its inline styles as HTML tags.
     */
    @SuppressWarnings("deprecation")
    public String getHtml() {
        Editable text = getText();
        StringBuilder html = new StringBuilder();
        int start = 0;
        for (String line : text.toString().split("\n", -1)) {
            Spanned part = (Spanned) text.subSequence(start, start + line.length());
            html.append("<div dir=\"ltr\">").append(Html.toHtml(part).replaceAll("</?p[^>]*>\n?", "")).append("</div>");
            start += line.length() + 1;
        }
        return html.toString();
    }

    /**
     * A CSS size such as "16.0px".
     */
    public void setBaseFontSize(String size) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(size.replace("px", "")));
    }

    public void setRichTextActionsView(RichTextActions actions) {
        actions.setEditor(this);
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addTextAnalyserListener(RichWebView.TextAnalyseListener listener) {
        analyseListeners.add(listener);
    }

    private void fireChange() {
        for (ChangeListener l : changeListeners) {
            l.onChange();
        }
    }

    void analyse(String funct) {
        String selected = getText().subSequence(getSelectionStart(), getSelectionEnd()).toString();
        for (RichWebView.TextAnalyseListener l : analyseListeners) {
            l.onTextAnalyse(funct, selected);
        }
    }

    static final int BOLD = 0, ITALIC = 1, UNDERLINE = 2, STRIKE = 3;

    private static CharacterStyle newStyle(int style) {
        switch (style) {
            case BOLD:
                return new StyleSpan(android.graphics.Typeface.BOLD);
            case ITALIC:
                return new StyleSpan(android.graphics.Typeface.ITALIC);
            case UNDERLINE:
                return new UnderlineSpan();
            default:
                return new StrikethroughSpan();
        }
    }

    private static boolean isStyle(CharacterStyle span, int style) {
        switch (style) {
            case BOLD:
                return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == android.graphics.Typeface.BOLD;
            case ITALIC:
                return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == android.graphics.Typeface.ITALIC;
            case UNDERLINE:
                return span instanceof UnderlineSpan;
            default:
                return span instanceof StrikethroughSpan;
        }
    }

    /**
     * Takes the style off the selection where it has it, else puts it on the whole selection.
     */
    void toggle(int style) {
        Editable text = getText();
        int start = getSelectionStart(), end = getSelectionEnd();
        boolean removed = false;
        for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
            if (isStyle(span, style) && text.getSpanStart(span) < end && text.getSpanEnd(span) > start) {
                int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
                text.removeSpan(span);
                if (spanStart < start) {
                    text.setSpan(newStyle(style), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (spanEnd > end) {
                    text.setSpan(newStyle(style), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                removed = true;
            }
        }
        if (!removed && start < end) {
            text.setSpan(newStyle(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        fireChange();
    }
}
