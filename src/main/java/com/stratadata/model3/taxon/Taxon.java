package com.stratadata.model3.taxon;

import java.text.AttributedString;

/** The taxon as the taxon services see it; model3.Taxon implements it. */
public interface Taxon {

    int getSpecID();

    AttributedString toAttributedString(boolean italics, boolean author, boolean overrideCat);
}
