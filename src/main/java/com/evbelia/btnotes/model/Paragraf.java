/*
 * An ActiveAndroid model for one paragraph of a Talk, holding its list position (orden), indent,
 * text, comment, color string, mind-map coordinates and order, and creation date. Color and the
 * mind-map fields start at -1 until assigned. copy builds an unsaved duplicate that shares the
 * same talk.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Paragraf")
public class Paragraf extends Model {

	@Column(name = "orden")
	public int orden;
	@Column(name = "indent")
	public int indent;
	@Column(name = "text")
	public String text = "";
	@Column(name = "comment")
	public String comment = "";
	@Column(name = "color")
	public String color = "-1";
	@Column(name = "mindmap_x")
	public int x = -1;
	@Column(name = "mindmap_y")
	public int y = -1;
	@Column(name = "mindmap_z")
	public int z = -1;
	@Column(name = "mindmap_order")
	public int mindmapOrder = -1;
	@Column(name = "created")
	public Date created;
	@Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Talk talk;

	public Paragraf() {
		super();
	}

	public Paragraf(int orden, int indent, String text, Talk talk) {
		super();
		this.orden = orden;
		this.indent = indent;
		this.text = text;
		this.talk = talk;
	}
	
	public Paragraf(int orden, int indent, String text, Talk talk, String color) {
		this(orden, indent, text, talk);
		this.color = color;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/** Static method**/
	
	
	/**
	 * Copy the given paragraf
	 * @param p The paragraf to copy
	 * @return The paragraf copy
	 *
	 */
	public static Paragraf copy(Paragraf p) {
		// The copy has no id until it is saved and leaves created null. Images and tags linked to
		// p are not carried over.
		Paragraf copy = new Paragraf(p.orden, p.indent, p.text, p.talk, p.color);
		copy.comment = p.comment;
		copy.x = p.x;
		copy.y = p.y;
		copy.z = p.z;
		copy.mindmapOrder = p.mindmapOrder;
		return copy;
	}

	
}
