/*
 * Holds one menu row as public mutable ints for title, color square and id, plus a flag marking
 * header rows.
 */
package com.evbelia.btnotes.common.views.calendarstock.internal;

public class NsMenuItemModel {
    public NsMenuItemModel(int title, int colorSquare, boolean isHeader, int id) {
        this.title = title;
        this.colorSquare = colorSquare;
        this.isHeader = isHeader;
        _id = id;
    }

    /**
     * Shorthand for a regular item, passing false for isHeader.
     */
    public NsMenuItemModel(int title, int colorSquare, int id) {
        this(title, colorSquare, false, id);
    }

    public int colorSquare;
    public int title;
    public boolean isHeader;
    public int _id;
}
