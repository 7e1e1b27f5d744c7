package com.stratadata.model3.well.analysis;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import model3.SBdb;

/** Species types of one SBdb (table SPECTYPE spec_type_id, descr): cached; read from the database when connected. */
public class SpeciesTypeService {

    private final SBdb db;
    private final Map<Integer, SpeciesType> types = new HashMap<>();

    public SpeciesTypeService(SBdb db) {
        this.db = db;
    }

    public Optional<SpeciesType> getSpeciesType(Integer specTypeID) {
        if (specTypeID == null) {
            return Optional.empty();
        }
        SpeciesType t = types.get(specTypeID);
        if (t == null && db.isConnected()) {
            // TODO fill: SELECT descr FROM SPECTYPE WHERE spec_type_id=?; cache and return it
        }
        return Optional.ofNullable(t);
    }

    /** Adds a type as it is (workspace copy keeps the database id). */
    public void addSpeciesType(SpeciesType type) {
        types.put(type.specTypeID(), type);
    }

    /** The type with this description (case ignored); created (new id from nextControl("SPECTYPE","SPEC_TYPE_ID") when connected) if missing. */
    public SpeciesType getAddSpeciesType(String description) {
        for (SpeciesType t : types.values()) {
            if (t.description().equalsIgnoreCase(description)) {
                return t;
            }
        }
        // TODO fill: connected: look it up in SPECTYPE by ucase(descr), else insert it with a new id and commit; workspace: next free negative id
        throw new UnsupportedOperationException("TODO");
    }
}
