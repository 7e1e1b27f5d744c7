package com.stratadata.model3.well.analysis.hdr;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import model3.SBdb;

/** Abundance schemes of one SBdb: cached; read from ABNSCH/ABNSCH_ENTRY when connected, held in memory in a workspace. */
public class AbundanceSchemeService {

    private final SBdb db;
    private final Map<Integer, AbundanceScheme> schemes = new HashMap<>();

    public AbundanceSchemeService(SBdb db) {
        this.db = db;
    }

    public Optional<AbundanceScheme> findAbundanceScheme(int schID) {
        AbundanceScheme s = schemes.get(schID);
        if (s == null && db.isConnected()) {
            // TODO fill: load scheme schID (ABNSCH abnsch_id,name + ABNSCH_ENTRY abnsch_id,entry_no,name,output_val ordered by entry_no), cache it
        }
        return Optional.ofNullable(s);
    }

    /** Puts a scheme in the cache (workspace copy or XML import). */
    public void addAbundanceScheme(AbundanceScheme scheme) {
        schemes.put(scheme.getID(), scheme);
    }
}
