package com.stratadata.model3.taxon;

import java.util.List;
import model3.SBdb;

/** Synonymy of taxa within synonym schemes (table SYNONYM synsch_id, spec_id, pref_spec_id). */
public class SynonymService {

    private final SBdb db;

    public SynonymService(SBdb db) {
        this.db = db;
    }

    /** The junior synonyms of specID in scheme synSchID (taxa whose preferred taxon is specID), through taxonService. */
    public List<Taxon> getSynonyms(int synSchID, int specID, TaxonService taxonService) {
        // TODO fill: connected: SELECT spec_id FROM SYNONYM WHERE synsch_id=? AND pref_spec_id=?; workspace: from the copied synonym rows
        return List.of();
    }

    /** The preferred (senior) taxon id of specID in scheme synSchID; specID itself when it has none. */
    public int getPreferredSpecID(int synSchID, int specID) {
        // TODO fill: SELECT pref_spec_id FROM SYNONYM WHERE synsch_id=? AND spec_id=? (cached per scheme; in memory in a workspace)
        return specID;
    }
}
