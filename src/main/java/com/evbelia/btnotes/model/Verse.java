package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Verse")
public class Verse extends Model {
	@Column(name = "verseid", index=true)
	public String verseid;
	@Column(name = "paragraf", index=true, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Paragraf paragraf;
	@Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Talk talk;
	@Column(name = "reference")
	public String reference;
	
	public Verse() {
		super();
	}

	/**
	 * paragraf must be non-null. talk is copied from it so getExternalTalks can filter on talk
	 * alone.
	 */
	public Verse(String verseid, Paragraf paragraf, String reference) {
		super();
		this.verseid = verseid;
		this.paragraf = paragraf;
		this.talk = paragraf.talk;
		this.reference = reference;
	}
	
	/** Static methods **/
	
	/**
	 * Retrives all Verse attached to the given paragraf (ordered by reference asc)
	 * @param verseid the verse id as string
	 * @param paragraf The Paragraf model
	 * @return A list with found Verse
	 *
	 */
	public static List<Verse> getVerses(String verseid, Paragraf paragraf) {
    	return new Select().from(Verse.class).where("verseid = ? AND paragraf = ?", verseid, paragraf.getId()).orderBy("reference ASC").execute();
	}
	
	/**
	 * Retrives all Verse with the given verse id that belong to other talks (ordered by talk asc)
	 * @param verseid the verse id as string
	 * @param talkId The id on Talk model related (Excluded in search)
	 * @return A list with found Verse
	 *
	 */
	public static List<Verse> getExternalTalks(String verseid, long talkId) {
    	return new Select().from(Verse.class).where("verseid = ? AND talk <> ?", verseid, talkId).orderBy("talk ASC").execute();
	}
	
	
}
