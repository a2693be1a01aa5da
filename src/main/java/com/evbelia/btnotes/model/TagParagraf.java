/*
 * Each row links one Tag to one Paragraf and also stores that paragraph's Talk; deleting or
 * updating any of the three cascades to the row.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TagParagraf")
public class TagParagraf extends Model {
	@Column(name = "tag", index=true, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Tag tag;
	@Column(name = "paragraf", index=true, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Paragraf paragraf;
	@Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Talk talk;

	public TagParagraf() {
		super();
	}

	/**
	 * paragraf must be non-null; the talk is taken from it, as for Verse and Image.
	 */
	public TagParagraf(Tag tag, Paragraf paragraf) {
		super();
		this.tag = tag;
		this.paragraf = paragraf;
		// The talk is read once, when the link is made; if the paragraph's talk changes later,
		// this field does not follow.
		this.talk = paragraf.talk;
	}
}
