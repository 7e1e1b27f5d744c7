package com.stratadata.model3.taxon;

import java.text.AttributedString;

/** Taxon names shown with their synonymy. */
public final class TaxonNameService {

    private TaxonNameService() {
    }

    /**
     * The name of the preferred taxon of specID in scheme synSchID (italics, author, category colour unless overrideCat as
     * Taxon.toAttributedString), followed by its junior synonyms in brackets when showJuniorSynonyms.
     */
    public static AttributedString toSynonymAttributedString(SynonymService synonyms, TaxonService taxa, int synSchID, int specID,
            boolean italics, boolean showJuniorSynonyms, boolean author, boolean overrideCat) {
        // TODO fill: look up preferred taxon (synonyms.getPreferredSpecID), its attributed name, then append "(= junior, junior)" when asked
        model3.Taxon t = taxa.getTaxon(specID);
        return t == null ? new AttributedString("") : t.toAttributedString(italics, author, overrideCat);
    }
}
