/*
 * Builds a plain-text version of a talk: a title line, a speaker line, then each paragraph. Each
 * paragraph is converted from HTML to text and indented with one tab per level, and its references
 * follow on their own lines at the same indentation. References are found in the paragraph's raw
 * text and listed only when getCurrentLang is not -1.
 */
package com.evbelia.btnotes.common;

import android.content.Context;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.HtmlCompat;
import com.evbelia.btnotes.activities.note.HtmlTagHandler;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.nwtutils.NwtUtils;
import com.evbelia.nwtutils.Reference;

import java.util.List;

public class TextExporter {

    private final NwtUtils utils;
    private final Context context;

    public TextExporter(Context context, NwtUtils nwtUtils) {

        this.utils  = nwtUtils;
        this.context = context;
    }

    public String exportNote(Talk talk) {
        StringBuilder sb = new StringBuilder();
        sb.append(talk.title + "\n");
        sb.append(talk.speaker + "\n");
        generateParagrafs(talk, sb);

        return sb.toString();

    }

    private void generateParagrafs(Talk talk, StringBuilder sb) {
        List<Paragraf> paragrafs = talk.paragrafs();
        for(Paragraf p : paragrafs){
            for (int i = 0; i<p.indent; i++){
                sb.append("\t");
            }
            // The HTML is rendered to text first, and trailing whitespace is trimmed so each
            // paragraph ends with exactly the one appended newline.
            sb.append(Utils.trimTrailingWhitespace(HtmlCompat.fromHtml(p.text, null, new HtmlTagHandler())) + "\n");
            generateVerses(p, sb);

        }
    }

    private void generateVerses(Paragraf p, StringBuilder sb) {
        if (utils.getCurrentLang() != -1) {
            List<Reference> refs = utils.handleSendTextMultiple(p.text, context.getResources().getInteger(R.integer.data_version));
            for (Reference ref : refs) {
                for (int i = 0; i<p.indent; i++) {
                sb.append("\t");
                }
                // Each reference becomes one line in the form "(label : content)".
                sb.append("(" + ref.toString() + " : " + ref.content + ")\n");
            }
        }
    }

}
