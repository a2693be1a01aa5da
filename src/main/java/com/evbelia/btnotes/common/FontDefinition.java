/*
 * Holds a fixed registry of fonts, each with a display name, a path and an allCaps flag. The list
 * order is the registry order, with the default font at index 0 and no path. isAllCaps looks a
 * font up by its path.
 */
package com.evbelia.btnotes.common;

import java.util.ArrayList;

public class FontDefinition{

    String name;
    String path;
    boolean allCaps;

    public FontDefinition(String name, String path, boolean allCaps) {
        this.name = name;
        this.path = path;
        this.allCaps = allCaps;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * The list is public and mutable; entries are added once in the static block, and isAllCaps
     * assumes entry 0 is the one without a path.
     */
    public static ArrayList<FontDefinition> FontDictionary = new ArrayList<FontDefinition>();

    static {
        FontDictionary.add(new FontDefinition("Roboto", null, true));
        FontDictionary.add(new FontDefinition("Alex Brush", "fonts/AlexBrush-Regular.ttf", false));
        FontDictionary.add(new FontDefinition("Caveat", "fonts/Caveat-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("Emilys Candy", "fonts/EmilysCandy-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("Felipa", "fonts/Felipa-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("GelPenUpright", "fonts/GelPenUpright.ttf", true));
        FontDictionary.add(new FontDefinition("Great Vibes", "fonts/GreatVibes-Regular.ttf", false));
        FontDictionary.add(new FontDefinition("Italiana", "fonts/Italiana-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("Julee", "fonts/Julee-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("Life Savers", "fonts/LifeSavers-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("Manic Monday", "fonts/ManicMondayRegular.otf", true));
        FontDictionary.add(new FontDefinition("Miama Nueva", "fonts/miama.otf", false));
        FontDictionary.add(new FontDefinition("Milonga", "fonts/Milonga-Regular.ttf", true));
        FontDictionary.add(new FontDefinition("Yahfie", "fonts/Yahfie-Normal.ttf", true));

    }

    /**
     * Compares the path against each entry after index 0, all of which have non-null paths, and
     * returns the matching flag. A null or unmatched path gives true:
     * "fonts/AlexBrush-Regular.ttf" gives false and "fonts/other.ttf" gives true.
     */
    public static boolean isAllCaps(String fontPath) {
        if (fontPath != null) {
            // Index 0 is the default font without a path
            for (int i = 1; i < FontDictionary.size(); i++) {
                if (FontDictionary.get(i).path.equals(fontPath)) {
                    return FontDictionary.get(i).allCaps;
                }
            }
        } else {
            return true;
        }
        return true;
    }
}
