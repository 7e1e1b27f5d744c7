/*
 * Holds one taxon category whose identity, ordering and hash all rest on the mnemonic alone, so
 * two categories with the same mnemonic but different names, disciplines or colours are equal and
 * sort together.
 */
package com.stratadata.model3.taxon;

import com.stratadata.model3.Discipline;
import java.awt.Color;
import java.util.Objects;

/** A taxon category (table CATEGORY cat_mnem, name, disc_id, colour), e.g. "FB" benthonic forams. Ordered by mnemonic. */
public class Category implements Comparable<Category> {

    private final String mnemonic;
    private String name;
    private Discipline discipline;
    private Color colour;

    public Category(String mnemonic, String name, Discipline discipline, Color colour) {
        this.mnemonic = mnemonic;
        this.name = name;
        this.discipline = discipline;
        this.colour = colour;
    }

    /**
     * Returns null for null; otherwise a new instance that shares the same name, discipline and
     * colour references.
     */
    public static Category copy(Category c) {
        return c == null ? null : new Category(c.mnemonic, c.name, c.discipline, c.colour);
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getName() {
        return name;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public Color getColour() {
        return colour;
    }

    @Override
    public int compareTo(Category o) {
        // Case-sensitive comparison; here and in equals the mnemonic must be non-null.
        return mnemonic.compareTo(o.mnemonic);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Category c && mnemonic.equals(c.mnemonic);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mnemonic);
    }

    @Override
    public String toString() {
        return mnemonic + " - " + name;
    }
}
