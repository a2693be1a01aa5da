package com.evbelia.btnotes.activities.talk;

import com.evbelia.btnotes.model.Paragraf;

import java.util.Date;
import java.util.List;

/**
 * One card of the folders page: a folder or a talk. password tells that the talk sits in a locked
 * folder; paragraf holds a talk's paragraphs for the preview.
 */
public class Item {
    public enum ItemType {FOLDER, TALK}

    public Long id;
    public ItemType type;
    public String title;
    public Date date;
    public String speaker;
    public boolean password;
    public List<Paragraf> paragraf;

    public Item(Long id, ItemType type, String title, Date date, String speaker, boolean password, List<Paragraf> paragraf) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.date = date;
        this.speaker = speaker;
        this.password = password;
        this.paragraf = paragraf;
    }
}
