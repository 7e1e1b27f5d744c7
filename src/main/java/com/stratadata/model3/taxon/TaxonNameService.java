/*
 * Builds a styled taxon name with its synonymy from SynonymService and TaxonService. The id is
 * first mapped to its preferred taxon, whose junior synonyms are then appended in brackets. Each
 * name arrives as its own AttributedString, so concat joins them while keeping every run's
 * attributes.
 */
package com.stratadata.model3.taxon;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/** Taxon names shown with their synonymy. */
public final class TaxonNameService {

    private TaxonNameService() {
    }

    /**
     * The name of the preferred taxon of specID in scheme synSchID (italics, author, category colour unless overrideCat as
     * Taxon.toAttributedString), followed by its junior synonyms, "(= junior, junior)", when showJuniorSynonyms.
     */
    public static AttributedString toSynonymAttributedString(SynonymService synonyms, TaxonService taxa, int synSchID, int specID,
            boolean italics, boolean showJuniorSynonyms, boolean author, boolean overrideCat) {
        model3.Taxon t = taxa.getTaxon(synonyms.getPreferredSpecID(synSchID, specID));
        // Falls back to specID itself when the preferred id has no taxon; the result is an empty
        // string if neither exists.
        if (t == null && (t = taxa.getTaxon(specID)) == null) {
            return new AttributedString("");
        }
        List<AttributedString> parts = new ArrayList<>(List.of(t.toAttributedString(italics, author, overrideCat)));
        // Juniors are looked up under the resolved taxon's id, not the given specID.
        List<Taxon> juniors = showJuniorSynonyms ? synonyms.getSynonyms(synSchID, t.getSpecID(), taxa) : List.of();
        for (Taxon j : juniors) {
            // parts holds one element only before the first junior, so juniors A and B give "Name
            // (= A, B)".
            parts.add(new AttributedString(parts.size() == 1 ? " (= " : ", "));
            parts.add(j.toAttributedString(italics, author, overrideCat));
        }
        if (!juniors.isEmpty()) {
            parts.add(new AttributedString(")"));
        }
        return concat(parts);
    }

    /** The parts one after the other, each keeping its attributes. */
    private static AttributedString concat(List<AttributedString> parts) {
        // A first pass gathers the plain text so that out has the full length before any attribute
        // is added; an empty part gives DONE at once and adds nothing.
        StringBuilder b = new StringBuilder();
        for (AttributedString p : parts) {
            AttributedCharacterIterator it = p.getIterator();
            for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
                b.append(c);
            }
        }
        AttributedString out = new AttributedString(b.toString());
        int off = 0;
        for (AttributedString p : parts) {
            AttributedCharacterIterator it = p.getIterator();
            // A second pass steps run by run, copying each run's attributes shifted by off; e.g.
            // parts "Name" and " (= " start at 0 and 4.
            for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.setIndex(it.getRunLimit())) {
                int start = off + it.getRunStart(), limit = off + it.getRunLimit();
                it.getAttributes().forEach((k, v) -> out.addAttribute(k, v, start, limit));
            }
            // The iterator spans the whole part, so its end index is the part's length.
            off += it.getEndIndex();
        }
        return out;
    }
}
