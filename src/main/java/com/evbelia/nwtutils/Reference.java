package com.evbelia.nwtutils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Bible reference found in a text: one book and chapter with its verses, and their text once
 * loaded.
 */
public class Reference {
    public String book;
    public int chapter;
    public List<Integer> verses;
    public String content;
    /** First verse, sent to FloatingBible. */
    public int verseId;
    private final NwtUtils utils;

    public Reference(NwtUtils utils, int lang, String book, int chapter, List<Integer> verses) {
        // lang is the language of utils, whose book list names the book
        this.utils = utils;
        this.book = book;
        this.chapter = chapter;
        this.verses = verses;
        this.verseId = verses.get(0);
    }

    /**
     * Ids as openFileAndFind looks them up: "v" + canonical book number + 3-digit chapter +
     * 3-digit verse. Greek-only lists start at book 40, so ids match across languages.
     */
    public List<String> getVerseIds() {
        int bookNum = utils.getBookNum(book) + (utils.isOnlyGreek() ? 40 : 1);
        List<String> ids = new ArrayList<>();
        for (Integer v : verses)
            ids.add("v" + bookNum + String.format("%03d", chapter) + String.format("%03d", v));
        return ids;
    }

    /**
     * "John 3:16-18, 20": runs of consecutive verses are joined with "-".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(book + " " + chapter + ":");
        for (int i = 0; i < verses.size(); i++) {
            int start = verses.get(i);
            while (i + 1 < verses.size() && verses.get(i + 1) == verses.get(i) + 1)
                i++;
            if (sb.charAt(sb.length() - 1) != ':')
                sb.append(", ");
            sb.append(start);
            if (verses.get(i) != start)
                sb.append("-").append(verses.get(i));
        }
        return sb.toString();
    }
}
