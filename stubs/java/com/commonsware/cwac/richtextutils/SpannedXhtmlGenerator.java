// Stand-in for the CWAC richtextutils library (com.commonsware.cwac.richtextutils), which no
// registry serves.
package com.commonsware.cwac.richtextutils;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Writes a Spanned as XHTML: bold, italic, underline and strikethrough as b, i, u and strike
 * elements, line breaks as br.
 */
public class SpannedXhtmlGenerator {

    public String toXhtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        int next;
        for (int start = 0; start < text.length(); start = next) {
            next = text.nextSpanTransition(start, text.length(), CharacterStyle.class);
            // each run between span edges is wrapped in the elements of the styles covering it
            StringBuilder close = new StringBuilder();
            for (CharacterStyle span : text.getSpans(start, next, CharacterStyle.class)) {
                if (text.getSpanStart(span) > start || text.getSpanEnd(span) < next) continue;
                if (span instanceof StyleSpan) {
                    int style = ((StyleSpan) span).getStyle();
                    if ((style & Typeface.BOLD) != 0) open(out, close, "b");
                    if ((style & Typeface.ITALIC) != 0) open(out, close, "i");
                } else if (span instanceof UnderlineSpan) {
                    open(out, close, "u");
                } else if (span instanceof StrikethroughSpan) {
                    open(out, close, "strike");
                }
            }
            for (int i = start; i < next; i++) {
                char c = text.charAt(i);
                if (c == '<') out.append("&lt;");
                else if (c == '>') out.append("&gt;");
                else if (c == '&') out.append("&amp;");
                else if (c == '\n') out.append("<br/>");
                // HTML drops a space at a line start or after another, so those are no-break ones
                else if (c == ' ' && (i == 0 || " \n".indexOf(text.charAt(i - 1)) >= 0)) out.append("&#160;");
                else out.append(c);
            }
            out.append(close);
        }
        return out.toString();
    }

    private static void open(StringBuilder out, StringBuilder close, String tag) {
        out.append('<').append(tag).append('>');
        close.insert(0, "</" + tag + ">");
    }
}
