/*
 * A genus value whose equality and hash use genID alone, while ordering is by name ignoring case
 * with genID breaking ties, so sorted sets keep distinct genera that share a name. The display
 * methods build plain or styled text from the name, author and colour.
 */
package com.stratadata.model3.taxon;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

/** A genus (table GENUS gen_id, genus, author, colour). Ordered by name. */
public class Genus implements Comparable<Genus> {

    private final int genID;
    private final String name;
    private final String author;
    private final Color colour;

    public Genus(int genID, String name, String author, Color colour) {
        this.genID = genID;
        this.name = name;
        this.author = author;
        this.colour = colour;
    }

    public int getGenID() {
        return genID;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public Color getColour() {
        return colour;
    }

    public Genus getGenusCopy() {
        // A new instance with the same four values; it is equal to this one.
        return new Genus(genID, name, author, colour);
    }

    /** The name, with the author when asked and known. */
    public String toString(boolean withAuthor) {
        // A blank author counts as unknown: name "Globigerina" with author "d'Orbigny" gives
        // "Globigerina d'Orbigny", with author "  " just "Globigerina".
        return withAuthor && author != null && !author.isBlank() ? name + " " + author : name;
    }

    /** The name, in italics when asked; coloured with the genus colour unless overrideCat. */
    public AttributedString toAttributedString(boolean italics, boolean overrideCat) {
        AttributedString s = new AttributedString(name);
        // AttributedString.addAttribute throws IllegalArgumentException on an empty string, so
        // both attributes are added only for a non-empty name.
        if (italics && !name.isEmpty()) {
            s.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        if (!overrideCat && colour != null && !name.isEmpty()) {
            s.addAttribute(TextAttribute.FOREGROUND, colour);
        }
        return s;
    }

    @Override
    public int compareTo(Genus o) {
        int c = name.compareToIgnoreCase(o.name);
        // The genID tie-break keeps ordering consistent with equals: same name and different ids
        // never compare as 0.
        return c != 0 ? c : Integer.compare(genID, o.genID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Genus g && g.genID == genID;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(genID);
    }

    @Override
    public String toString() {
        return name;
    }
}
