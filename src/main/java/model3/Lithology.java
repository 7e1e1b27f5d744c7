/*
 * Holds one immutable lithology dictionary entry. Equality rests on lithID alone, while ordering
 * sorts by description ignoring case and falls back to the id, so entries with equal descriptions
 * still get a fixed order.
 */
package model3;

import java.awt.Color;

/** A lithology of the dictionary (table LITHDESC lith_id, descr, abr, colour, pattern). Ordered by description. */
public class Lithology implements Comparable<Lithology> {

    private final int lithID;
    private final String descr;
    private final String abr;
    private final Color colour;
    /** Pattern name drawn by LithologyPattern (null: plain colour). */
    private final String pattern;

    public Lithology(int lithID, String descr, String abr, Color colour, String pattern) {
        this.lithID = lithID;
        this.descr = descr;
        this.abr = abr;
        this.colour = colour;
        this.pattern = pattern;
    }

    public int getLithID() {
        return lithID;
    }

    public String getDescr() {
        return descr;
    }

    public String getAbr() {
        return abr;
    }

    public Color getColour() {
        return colour;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public int compareTo(Lithology o) {
        // Example: "Sand" (id 9) and "sand" (id 4) tie on text, so the id puts 4 first, and a
        // sorted set keeps both.
        int c = descr.compareToIgnoreCase(o.descr);
        return c != 0 ? c : Integer.compare(lithID, o.lithID);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both use only lithID, so two instances with one id but different
        // text count as one map key.
        return o instanceof Lithology l && l.lithID == lithID;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(lithID);
    }

    @Override
    public String toString() {
        return descr;
    }
}
