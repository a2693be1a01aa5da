/*
 * An ActiveAndroid table of tag names; the empty constructor is used by the library when it loads
 * rows.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Tag")
public class Tag extends Model {
	@Column(name = "name")
	public String name;

	public Tag() {
		super();
	}

	public Tag(String name) {
		super();
		this.name = name;
	}
}
