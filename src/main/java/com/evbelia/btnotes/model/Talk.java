/*
 * An ActiveAndroid model for a talk inside a Folder, owning Paragraf rows through their talk
 * column. paragrafs loads those rows sorted by orden, and clearParagrafs, getParagrafOrder and
 * copy all build on that list. copy saves a new Talk first, then clones each paragraph together
 * with its Image and TagParagraf links. equals and hashCode compare by database id.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@Table(name = "Talk")
public class Talk extends Model {

	@Column(name = "title")
	public String title;
	@Column(name = "speaker")
	public String speaker;
	@Column(name = "date")
	public Date date;
	@Column(name = "last_open")
	public Date lastOpen;
	@Column(name = "uuid")
	public String uuid;
	@Column(name = "lang")
	public int lang = -1;

	@Column(name = "folder", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Folder folder;

	/**
	 * Stamps the current time as both date and lastOpen and assigns a fresh random uuid.
	 */
	public Talk() {
		super();
		this.date = new Date();
		this.lastOpen = this.date;
		this.uuid = UUID.randomUUID().toString();
	}

	/**
	 * Calls super() rather than this(), so uuid stays null and lastOpen equals the given date.
	 */
	public Talk(String title, String speaker, Date date, int lang) {
		super();
		this.title = title;
		this.speaker = speaker;
		this.date = date;
		this.lang = lang;
		this.lastOpen = date;
	}
	
	

	public List<Paragraf> paragrafs() {
		List<Paragraf> ls = getMany(Paragraf.class, "talk");
    	Collections.sort(ls, new Comparator<Paragraf>() {
			@Override
			public int compare(Paragraf p1, Paragraf p2) {
				// Sorts ascending by orden, and because Collections.sort is stable, paragraphs
				// sharing an orden keep their loaded order.
				return p1.orden < p2.orden ? -1 : p1.orden == p2.orden ? 0 : 1; 
			}
		});
    	return ls;
	}

	/**
	 * Get the creation date of the last created paragraf of this talk
	 * @return The latest creation date, or the epoch if none is set
	 */
	public Date lastCreatedParagraf() {
		List<Paragraf> ls = getMany(Paragraf.class, "talk");
		Date lastDate = new Date(0);
    	for(Paragraf p : ls) {
    		// Paragraphs whose created is null are skipped.
    		if(p.created != null && p.created.getTime() > lastDate.getTime()) {
    			lastDate = p.created;
    		}
    	}
    	return lastDate;
	}

	@Override
	public String toString() {
		return title;
	}

	public void clearParagrafs() {
		for (Paragraf p : paragrafs()) {
			p.delete();
		}
	}
	
	public int hashCode() {
	// Derived from the id's decimal text, so every unsaved talk hashes to 0 and id 42 hashes to
	// 42.
	return getId() == null ? 0 : Integer.valueOf(""+getId());	
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;

        Talk talk = (Talk) o;

        return getId().equals(talk.getId());
	}

    /**
     * Searches the sorted list linearly, returning the first paragraph whose orden is i, or null
     * when none matches.
     */
    public Paragraf getParagrafOrder(int i) {
        for(Paragraf p:paragrafs()) {
            if(p.orden == i) return p;
        }
        return null;
    }
    
	public Talk copy() {
		Talk tc = new Talk();
		tc.uuid = UUID.randomUUID().toString();
		tc.folder = folder;
		tc.date = new Date();
		tc.lang = lang;
		tc.speaker = speaker;
		tc.title = title;
		// Saved before the paragraphs are cloned, so each pc.talk refers to a row that already has
		// an id.
		tc.save();
		
		for (Paragraf ps : paragrafs()) {
			Paragraf pc = new Paragraf();
			pc.talk = tc;
			pc.text = ps.text;
			pc.color = ps.color;
			pc.comment = ps.comment;
			pc.indent = ps.indent;
			pc.orden = ps.orden;
			pc.mindmapOrder = ps.mindmapOrder;
			pc.x = ps.x;
			pc.y = ps.y;
			pc.z = ps.z;
			// The clone must be saved here, since the Image and TagParagraf rows below reference
			// it.
			pc.save();
			
			for(Image is : Image.getImages(ps)) {
				// The Image constructor also copies pc.talk, so each cloned image points to the
				// new talk.
				Image ic = new Image(is.imageid, pc);
				ic.save();
			}
			
			// Tag links are looked up by the old paragraph's id and recreated against the clone,
			// reusing the same Tag objects.
			List<TagParagraf> tags = new Select().from(TagParagraf.class).where("paragraf = ?", ps.getId()).execute();
			for(TagParagraf tps : tags) {
					TagParagraf tpc = new TagParagraf(tps.tag, pc);
					tpc.save();
			}

		}
		return tc;
	}

	

}
