package com.evbelia.nwtutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a langs.xml list: &lt;lang id code text wol newnwt&gt; elements, each holding one
 * "book name|epub file|chapters" line per book in canonical order.
 */
public class LanguageXml {

    /**
     * Stores the languages under "LANGS" (known ids are replaced, new ones appended) and each
     * book list under "LANG_&lt;id&gt;" as "name|epubfile" to chapters. True when a language was added.
     */
    public static boolean importFile(InputStream in, Context context) throws Exception {
        SharedPreferences settings = context.getSharedPreferences(NwtUtils.PREFS, Context.MODE_PRIVATE);
        ArrayList<Lang> langs = settings.contains("LANGS") ? NwtUtils.getLangs(context) : new ArrayList<Lang>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("lang");
        in.close();
        Gson gson = new Gson();
        SharedPreferences.Editor editor = settings.edit();
        boolean added = false;
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Lang lang = new Lang(Integer.parseInt(e.getAttribute("id")), e.getAttribute("text"),
                    e.getAttribute("code"), e.getAttribute("wol"), Boolean.parseBoolean(e.getAttribute("newnwt")));
            int known = -1;
            for (int j = 0; j < langs.size(); j++)
                if (langs.get(j).getId() == lang.getId())
                    known = j;
            if (known < 0) {
                langs.add(lang);
                added = true;
            } else {
                langs.set(known, lang);
            }
            LinkedHashMap<String, Integer> books = new LinkedHashMap<>();
            for (String line : e.getTextContent().trim().split("\\s*\n\\s*")) {
                int sep = line.lastIndexOf('|');
                books.put(line.substring(0, sep), Integer.parseInt(line.substring(sep + 1)));
            }
            editor.putString("LANG_" + lang.getId(), gson.toJson(books));
        }
        editor.putString("LANGS", gson.toJson(langs)).apply();
        return added;
    }
}
