package com.stratadata.model3.taxon;

import model3.SBdb;

/** Taxon lookup by id for the taxon services (delegates to SBdb.getTaxon). */
public class TaxonService {

    private final SBdb db;

    public TaxonService(SBdb db) {
        this.db = db;
    }

    /** The taxon, or null if unknown. */
    public model3.Taxon getTaxon(int specID) {
        return db.getTaxon(specID);
    }
}
