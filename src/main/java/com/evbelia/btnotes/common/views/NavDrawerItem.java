/*
 * Holds one drawer entry's fixed id together with a title and icon. The title and icon are stored
 * as given and can be replaced through their setters; nothing is checked, so a null title stays
 * null.
 */
package com.evbelia.btnotes.common.views;

/**
 * One drawer entry. The id stays when title or icon change.
 */
public class NavDrawerItem {

    private final int id;
    private String title;
    private int icon;

    public NavDrawerItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
