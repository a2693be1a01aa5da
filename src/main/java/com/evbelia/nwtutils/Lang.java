package com.evbelia.nwtutils;

/**
 * A Bible language as langs.xml lists it; the list is stored by Gson under "LANGS".
 */
public class Lang {
    private int id;
    private String text;
    private String code;
    private String wol;
    private boolean newNWT;

    public Lang(int id, String text, String code, String wol, boolean newNWT) {
        this.id = id;
        this.text = text;
        this.code = code;
        this.wol = wol;
        this.newNWT = newNWT;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getCode() {
        return code;
    }

    public String getWol() {
        return wol;
    }

    public boolean isNewNWT() {
        return newNWT;
    }
}
