package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.Genus;
import java.awt.font.TextAttribute;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.Comparator;
import java.util.List;

/**
 * A taxon (table TAXON spec_id, gen_id, species, author, cat_mnem, alpha_code) with its genus. In a workspace getLink()
 * is the database taxon.
 */
public class Taxon implements com.stratadata.model3.taxon.Taxon {

    /** Orders for sort(). */
    public enum SortOrder {
        /** By genus name, then species, then author. */
        SORT_GENUS
    }

    private final SBdb db;
    private final int specID;
    private final Genus genus;
    private final String species;
    private final String author;
    private final String catMnem;
    private final String alphaCode;
    private Taxon link;

    public Taxon(SBdb db, int specID, Genus genus, String species, String author, String catMnem, String alphaCode) {
        this.db = db;
        this.specID = specID;
        this.genus = genus;
        this.species = species != null ? species : "";
        this.author = author;
        this.catMnem = catMnem != null ? catMnem : "";
        this.alphaCode = alphaCode;
    }

    @Override
    public int getSpecID() {
        return specID;
    }

    public Genus getGenus() {
        return genus;
    }

    public int getGenID() {
        return genus != null ? genus.getGenID() : 0;
    }

    public String getSpecies() {
        return species;
    }

    public String getAuthor() {
        return author;
    }

    public String getCatMnem() {
        return catMnem;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    /** The category; null if unknown. */
    public Category getCategory() {
        return db.getCategoryService().findCategoryOrSuperCategory(catMnem).orElse(null);
    }

    /** The discipline of the taxon's category; null if unknown. */
    public Discipline getDiscipline() {
        Category c = getCategory();
        return c != null ? c.getDiscipline() : null;
    }

    /** The preferred (senior) synonym in scheme synSchID; null when this taxon is itself preferred or synSchID is 0. */
    public Taxon getPreferred(int synSchID) throws SQLException, util.SBException {
        int pref = synSchID > 0 ? db.getSynonymService().getPreferredSpecID(synSchID, specID) : specID;
        return pref == specID ? null : db.getTaxon(pref);
    }

    public Taxon getLink() {
        return link;
    }

    public void setLink(Taxon link) {
        this.link = link;
    }

    private String name() {
        return (genus != null ? genus.getName() + " " : "") + species;
    }

    /** "CAT Genus species", the author when asked: chart taxon tracks show the first word as the category (TaxonTrack.getToken). */
    public String toString(boolean withAuthor) {
        return (catMnem.isEmpty() ? "" : catMnem + " ") + toString(withAuthor, false);
    }

    /** "Genus species", with the author and/or the category mnemonic in brackets when asked. */
    public String toString(boolean withAuthor, boolean withCat) {
        String s = name();
        if (withAuthor && author != null && !author.isBlank()) {
            s += " " + author;
        }
        return withCat && !catMnem.isEmpty() ? s + " (" + catMnem + ")" : s;
    }

    /** As toString(withAuthor, withCat), preceded by the alpha code when asked and known. */
    public String toString(boolean withAuthor, boolean withCat, boolean withAlphaCode) {
        String s = toString(withAuthor, withCat);
        return withAlphaCode && alphaCode != null && !alphaCode.isBlank() ? alphaCode + " " + s : s;
    }

    /** The name, the genus and species in italics when asked, the author plain; coloured by category unless overrideCat. */
    @Override
    public AttributedString toAttributedString(boolean italics, boolean withAuthor, boolean overrideCat) {
        String n = name();
        String s = toString(withAuthor, false);
        AttributedString a = new AttributedString(s);
        if (s.isEmpty()) {
            return a;
        }
        if (italics && !n.isEmpty()) {
            a.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, 0, n.length());
        }
        Category c = overrideCat ? null : getCategory();
        if (c != null && c.getColour() != null) {
            a.addAttribute(TextAttribute.FOREGROUND, c.getColour());
        }
        return a;
    }

    /** Sorts taxa in the given order. */
    public static void sort(List<? extends Taxon> taxa, SortOrder order) {
        taxa.sort(Comparator.comparing((Taxon t) -> t.genus != null ? t.genus.getName() : "", String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Taxon::getSpecies, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(t -> t.author != null ? t.author : "").thenComparingInt(Taxon::getSpecID));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Taxon t && t.specID == specID && t.db == db;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(specID);
    }

    @Override
    public String toString() {
        return toString(false, false);
    }
}
