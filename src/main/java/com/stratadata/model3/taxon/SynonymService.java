package com.stratadata.model3.taxon;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import model3.SBdb;
import model3.exception.SuppressedSQLException;

/**
 * Synonymy of taxa within synonym schemes (table SYNONYM synsch_id, spec_id, pref_spec_id), read once per scheme when
 * connected. A workspace holds no synonym schemes (they are not copied), so there every taxon is its own preferred taxon.
 */
public class SynonymService {

    private final SBdb db;
    /** Per scheme: spec_id to pref_spec_id, in spec_id order. */
    private final Map<Integer, Map<Integer, Integer>> schemes = new HashMap<>();

    public SynonymService(SBdb db) {
        this.db = db;
    }

    private Map<Integer, Integer> scheme(int synSchID) {
        Map<Integer, Integer> m = schemes.get(synSchID);
        if (m == null) {
            m = new LinkedHashMap<>();
            if (db.isConnected() && synSchID > 0) {
                try (PreparedStatement ps = db.getDatabase().prepareStatement(
                        db.modQuery("SELECT spec_id,pref_spec_id FROM SYNONYM WHERE synsch_id=? ORDER BY spec_id"))) {
                    ps.setInt(1, synSchID);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        m.put(rs.getInt(1), rs.getInt(2));
                    }
                } catch (SQLException e) {
                    throw SuppressedSQLException.withoutRollback(e);
                }
            }
            schemes.put(synSchID, m);
        }
        return m;
    }

    /** The junior synonyms of specID in scheme synSchID (taxa whose preferred taxon is specID), through taxonService. */
    public List<Taxon> getSynonyms(int synSchID, int specID, TaxonService taxonService) {
        List<Taxon> l = new ArrayList<>();
        scheme(synSchID).forEach((junior, pref) -> {
            Taxon t = pref == specID && junior != specID ? taxonService.getTaxon(junior) : null;
            if (t != null) {
                l.add(t);
            }
        });
        return l;
    }

    /** The preferred (senior) taxon id of specID in scheme synSchID; specID itself when it has none. */
    public int getPreferredSpecID(int synSchID, int specID) {
        return scheme(synSchID).getOrDefault(specID, specID);
    }
}
