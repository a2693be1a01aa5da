/*
 * An ActiveAndroid model for a folder tree in which each Folder points to its parent through a
 * cascading foreign key. getChilds and getTalks query rows whose parent or folder column refers to
 * this folder and sort them by name or title. isDescendent walks up the parent chain recursively
 * to test ancestry.
 */
package com.evbelia.btnotes.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@Table(name = "Folder")
public class Folder extends Model {
	@Column(name = "uuid")
	public String uuid;
	@Column(name = "name")
	public String name;
	@Column(name = "password")
	public String password;
	@Column(name = "parent", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Folder parent;
	
	/**
	 * The no-argument constructor leaves uuid, name and parent unset. Only the two-argument one
	 * assigns a random uuid.
	 */
	public Folder() {
		super();
	}

	public Folder(String name, Folder parent) {
		super();
		this.name = name;
		this.parent = parent;
		this.uuid = UUID.randomUUID().toString();
	}

	
	public List<Folder> getChilds() {
		List<Folder> folders = getMany(Folder.class, "parent");
		Collections.sort(folders, new Comparator<Folder>() {			@Override
			public int compare(Folder lhs, Folder rhs) {
				// Null names sort before non-null ones, and two nulls compare equal; for example,
				// "b", null, "a" becomes null, "a", "b".
				return lhs.name == null ? rhs.name == null ? 0:-1 : rhs.name == null ? 1:lhs.name.compareTo(rhs.name);
			}
		});
		return folders;
	}

    public List<Talk> getTalks() {
    	List<Talk> talks = getMany(Talk.class, "folder");
    	Collections.sort(talks, new Comparator<Talk>() {
			@Override
			public int compare(Talk lhs, Talk rhs) {
				return lhs.title == null ? rhs.title == null ? 0:-1 : rhs.title == null ? 1:lhs.title.compareTo(rhs.title);
			}
		});
    	return talks;
	}
	
	/**
	 * Returns true if parent appears at any depth above possibleChild, comparing database ids.
	 * possibleChild must not be null, and each ancestor id is dereferenced, so the folders need
	 * saved ids.
	 */
	public static boolean isDescendent(Folder parent, Folder possibleChild) {
		if(possibleChild.parent == null) {
			return false;
		} else if(possibleChild.parent.getId().equals(parent.getId())) {
			return true;
		} else {
			return isDescendent(parent, possibleChild.parent);
		}
		
	}
}
