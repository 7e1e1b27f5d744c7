/*
 * Caches abundance schemes by id. findAbundanceScheme answers from the cache and, on a miss while
 * connected, reads the header and its entries in one LEFT JOIN query and caches the result.
 * addAbundanceScheme fills the cache directly, and since the cache is checked first such schemes
 * win over the database.
 */
package com.stratadata.model3.well.analysis.hdr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import model3.SBdb;
import model3.exception.SuppressedSQLException;

/** Abundance schemes of one SBdb: cached; read from ABNSCH/ABNSCH_ENTRY when connected, held in memory in a workspace. */
public class AbundanceSchemeService {

    private final SBdb db;
    private final Map<Integer, AbundanceScheme> schemes = new HashMap<>();

    public AbundanceSchemeService(SBdb db) {
        this.db = db;
    }

    public Optional<AbundanceScheme> findAbundanceScheme(int schID) {
        AbundanceScheme s = schemes.get(schID);
        // Unknown ids are not cached, so each call for one queries again.
        if (s == null && db.isConnected()) {
            try (PreparedStatement ps = db.getDatabase().prepareStatement("SELECT h.name, e.name, e.output_val FROM ABNSCH h "
                    + "LEFT JOIN ABNSCH_ENTRY e ON e.abnsch_id=h.abnsch_id WHERE h.abnsch_id=? ORDER BY e.entry_no")) {
                ps.setInt(1, schID);
                ResultSet rs = ps.executeQuery();
                // Through the LEFT JOIN a scheme without entries still gives one row with null
                // entry columns, so name is set and the scheme gets an empty list; no row at all
                // leaves name null and the result empty.
                String name = null;
                List<AbundanceScheme.AbundanceSchemeEntry> entries = new ArrayList<>();
                while (rs.next()) {
                    name = rs.getString(1);
                    if (rs.getString(2) != null) {
                        entries.add(new AbundanceScheme.AbundanceSchemeEntry(rs.getString(2), rs.getInt(3)));
                    }
                }
                if (name != null) {
                    addAbundanceScheme(s = new AbundanceScheme(schID, name, entries));
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return Optional.ofNullable(s);
    }

    /** Puts a scheme in the cache (workspace copy or XML import). */
    public void addAbundanceScheme(AbundanceScheme scheme) {
        // Replaces any scheme with the same id.
        schemes.put(scheme.getID(), scheme);
    }
}
