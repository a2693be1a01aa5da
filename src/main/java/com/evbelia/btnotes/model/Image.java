package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Image")
public class Image extends Model {
	@Column(name = "imageid", index=true)
	public String imageid;
	@Column(name = "paragraf", index=true, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Paragraf paragraf;
	@Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Talk talk;
	
	public Image() {
		super();
	}

	/**
	 * paragraf must be non-null; the talk is taken from it so images can be found per talk without
	 * a join.
	 */
	public Image(String imageid, Paragraf paragraf) {
		super();
		this.imageid = imageid;
		this.paragraf = paragraf;
		this.talk = paragraf.talk;
	}
	
	/** Static methods **/
	
	/**
	 * Retrives all Images attached to the given paragraf (ordered by imageid)
	 * @param paragraf The Paragraf model
	 * @return A list with found Images
	 *
	 */
	public static List<Image> getImages(Paragraf paragraf) {
    	return new Select().from(Image.class).where("paragraf = ?", paragraf.getId()).orderBy("imageid").execute();
	}
	
}
