package com.stratadata.model3.well.analysis;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import model3.SBdb;
import model3.exception.SuppressedSQLException;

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
            t = find("spec_type_id=?", specTypeID);
        }
        return Optional.ofNullable(t);
    }

    /** Adds a type as it is (workspace copy keeps the database id). */
    public void addSpeciesType(SpeciesType type) {
        types.put(type.specTypeID(), type);
    }

    /**
     * The type with this description (case ignored); created if missing: connected, inserted with a new id from
     * nextControl("SPECTYPE","SPEC_TYPE_ID") (the caller commits); in a workspace, the next free negative id.
     */
    public SpeciesType getAddSpeciesType(String description) {
        for (SpeciesType t : types.values()) {
            if (t.description().equalsIgnoreCase(description)) {
                return t;
            }
        }
        SpeciesType t = null;
        try {
            if (db.isConnected() && (t = find("UPPER(descr)=UPPER(?)", description)) == null) {
                t = new SpeciesType(db.nextControl("SPECTYPE", "SPEC_TYPE_ID"), description);
                try (PreparedStatement ps = db.getDatabase().prepareStatement("INSERT INTO SPECTYPE(spec_type_id, descr) VALUES(?, ?)")) {
                    ps.setInt(1, t.specTypeID());
                    ps.setString(2, description);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Cannot add species type " + description, e, db);
        }
        if (t == null) {
            t = new SpeciesType(Math.min(0, types.keySet().stream().mapToInt(i -> i).min().orElse(0)) - 1, description);
        }
        addSpeciesType(t);
        return t;
    }

    /** The SPECTYPE row matching where (one parameter), cached; null if none. */
    private SpeciesType find(String where, Object param) {
        try (PreparedStatement ps = db.getDatabase().prepareStatement("SELECT spec_type_id, descr FROM SPECTYPE WHERE " + where)) {
            ps.setObject(1, param);
            ResultSet rs = ps.executeQuery();
            SpeciesType t = rs.next() ? new SpeciesType(rs.getInt(1), rs.getString(2)) : null;
            if (t != null) {
                addSpeciesType(t);
            }
            return t;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }
}
