/*
 * Caches the taxa, genera, taxon groups and group sets of one SBdb by id, in four maps. When the
 * database is connected, each get method looks in its map first; on a miss it runs a one-row query
 * through query, builds the object and caches it. A workspace store never queries and holds only
 * what the fill methods copied from another SBdb or what parseXML read. The fill methods copy
 * downward: a group set fills its groups, a group fills its member taxa, and a taxon brings its
 * genus and, if missing, its category. writeXML emits categories, genera, taxa, groups and sets in
 * that order, and parseXML needs that order to resolve genus and group ids.
 */
package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.Genus;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import model3.exception.SuppressedSQLException;
import org.jdom2.Element;
import util.ColourUtils;
import util.SB;
import util.SBException;

/**
 * Taxa, genera, taxon groups and group sets of one SBdb (area: taxa). Connected: read from TAXON/GENUS/TXGROUP/TXGROUPSET
 * on a cache miss. Workspace: only what was copied in (the fill methods) or read from XML.
 */
class TaxonStore {

    private final SBdb db;
    /**
     * Keyed by spec id, gen id, grp id and grpset id. Entries are added by the getters on a miss,
     * by the fill methods and by parseXML; nothing here removes them.
     */
    private final Map<Integer, Taxon> taxa = new HashMap<>();
    private final Map<Integer, Genus> genera = new HashMap<>();
    private final Map<Integer, TxGroup> groups = new HashMap<>();
    private final Map<Integer, TxGroupSet> sets = new HashMap<>();

    TaxonStore(SBdb db) {
        this.db = db;
    }

    // the objects held (workspace linking, WsLinker)
    java.util.Collection<Taxon> taxa() {
        // These are live views of the maps, not copies, so they reflect objects cached later.
        return taxa.values();
    }

    java.util.Collection<TxGroup> groups() {
        return groups.values();
    }

    java.util.Collection<TxGroupSet> sets() {
        return sets.values();
    }

    /** Runs a query with one int parameter; the caller reads (and closes) the result set. */
    static ResultSet query(SBdb db, String sql, int id) throws SQLException {
        // closeOnCompletion closes the statement once the caller closes the result set, so a
        // try-with-resources on the ResultSet releases both.
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        ps.closeOnCompletion();
        ps.setInt(1, id);
        return ps.executeQuery();
    }

    Taxon getTaxon(int specID) {
        Taxon t = taxa.get(specID);
        // Returns null when the taxon is not cached and the store is unconnected or has no row. A
        // missing row is not cached, so each later call queries again.
        if (t == null && db.isConnected()) {
            try (ResultSet rs = query(db, "SELECT gen_id,species,author,cat_mnem,alpha_code FROM TAXON WHERE spec_id=?", specID)) {
                if (rs.next()) {
                    // The genus is resolved through getGenus, which may run its own query while
                    // this result set is still open.
                    t = new Taxon(db, specID, getGenus(rs.getInt(1)), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getString(5));
                    taxa.put(specID, t);
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return t;
    }

    /** The genus; null if none (GENUS gen_id, genus, author, colour). */
    Genus getGenus(int genID) {
        Genus g = genera.get(genID);
        // A gen id of 0 or below means no genus, so no query is run and null is returned.
        if (g == null && genID > 0 && db.isConnected()) {
            try (ResultSet rs = query(db, "SELECT genus,author,colour FROM GENUS WHERE gen_id=?", genID)) {
                if (rs.next()) {
                    g = new Genus(genID, rs.getString(1), rs.getString(2), ColourUtils.getColour(rs.getString(3)));
                    genera.put(genID, g);
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return g;
    }

    /** Copies the taxon (with its genus and category) here, linked to it. */
    void fillTaxon(SBdb fromDb, Taxon dbTaxon) {
        // Skipping a taxon that is already held makes repeated and recursive fills cheap, and it
        // keeps the object other holders already reference.
        if (dbTaxon == null || taxa.containsKey(dbTaxon.getSpecID())) {
            return;
        }
        Genus g = dbTaxon.getGenus();
        if (g != null) {
            // putIfAbsent keeps an existing genus copy, so taxa of one genus share a single Genus
            // here. The new taxon gets that stored copy, not the source database's genus.
            genera.putIfAbsent(g.getGenID(), g.getGenusCopy());
        }
        Taxon t = new Taxon(db, dbTaxon.getSpecID(), g != null ? genera.get(g.getGenID()) : null, dbTaxon.getSpecies(),
                dbTaxon.getAuthor(), dbTaxon.getCatMnem(), dbTaxon.getAlphaCode());
        t.setLink(dbTaxon);
        taxa.put(t.getSpecID(), t);
        Category c = dbTaxon.getCategory();
        // The category is copied only when this db's category service has nothing under its
        // mnemonic.
        if (c != null && db.getCategoryService().findCategory(c.getMnemonic()).isEmpty()) {
            db.fillCategory(fromDb, c);
        }
    }

    TxGroup getTxGroup(int grpID) {
        TxGroup g = groups.get(grpID);
        if (g == null && db.isConnected()) {
            try (ResultSet rs = query(db, "SELECT name,descr,colour FROM TXGROUP WHERE grp_id=?", grpID)) {
                if (rs.next()) {
                    g = new TxGroup(db, grpID, rs.getString(1), rs.getString(2), ColourUtils.getColour(rs.getString(3)));
                    groups.put(grpID, g);
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return g;
    }

    /** Copies db's group (with its member taxa) here, linked to it. */
    void fillTxGroup(SBdb fromDb, int grpID) {
        if (groups.containsKey(grpID)) {
            return;
        }
        // The group is read from the source database. Its member set is copied into a new HashSet,
        // so later changes to one set do not reach the other.
        TxGroup dbGroup = fromDb.getTxGroup(grpID);
        if (dbGroup != null) {
            TxGroup g = new TxGroup(db, grpID, dbGroup.getName(), dbGroup.getDescr(), dbGroup.getColour());
            g.setMembers(new HashSet<>(dbGroup.getMembers()));
            g.setLink(dbGroup);
            // The group is stored before its member taxa are filled, so a repeated fill of the
            // same id stops at the guard above.
            groups.put(grpID, g);
            for (int specID : g.getMembers()) {
                fillTaxon(fromDb, fromDb.getTaxon(specID));
            }
        }
    }

    TxGroupSet getTxGroupSet(int grpSetID) {
        TxGroupSet s = sets.get(grpSetID);
        if (s == null && db.isConnected()) {
            try (ResultSet rs = query(db, "SELECT name,ordered FROM TXGROUPSET WHERE grpset_id=?", grpSetID)) {
                if (rs.next()) {
                    s = new TxGroupSet(db, grpSetID, rs.getString(1), rs.getBoolean(2));
                    sets.put(grpSetID, s);
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return s;
    }

    /** Copies db's group set (with its groups) here, linked to it. */
    void fillTxGroupSet(SBdb fromDb, int grpSetID) {
        if (sets.containsKey(grpSetID)) {
            return;
        }
        TxGroupSet dbSet = fromDb.getTxGroupSet(grpSetID);
        if (dbSet != null) {
            List<TxGroup> l = new ArrayList<>();
            // Each group is filled first, then taken from this store, so the set refers to local
            // copies in the source set's order.
            for (TxGroup g : dbSet.getGroups()) {
                fillTxGroup(fromDb, g.getID());
                l.add(groups.get(g.getID()));
            }
            TxGroupSet s = new TxGroupSet(db, grpSetID, dbSet.getName(), dbSet.isOrdered());
            s.setGroups(l);
            s.setLink(dbSet);
            sets.put(grpSetID, s);
        }
    }

    /**
     * Member ids that resolve to no taxon are dropped, so the list can be shorter than the member
     * set.
     */
    List<Taxon> getTxGroupTaxa(TxGroup group) {
        List<Taxon> l = new ArrayList<>();
        for (int specID : group.getMembers()) {
            Taxon t = getTaxon(specID);
            if (t != null) {
                l.add(t);
            }
        }
        return l;
    }

    private static String attr(String name, Object value) {
        // A null value yields an empty string, so the attribute is simply omitted; otherwise the
        // value's text is escaped for XML.
        return value == null ? "" : " " + name + "=\"" + SB.getXMLstring(value.toString()) + "\"";
    }

    /** Writes categories, genera, taxa, groups (with members) and group sets (with groups in order) as XML elements. */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        String in = SB.getXMLIndent(indent);
        String in2 = SB.getXMLIndent(indent + 1);
        // Categories come from db's category service, not from this store's maps.
        for (Category c : db.getCategoryService().getCategories()) {
            out.write(in + "<Category" + attr("Mnem", c.getMnemonic()) + attr("Name", c.getName())
                    + attr("Disc", c.getDiscipline() != null ? c.getDiscipline().getChar() : null)
                    + attr("Colour", c.getColour() != null ? ColourUtils.DBColourString(c.getColour(), false, false) : null) + "/>\n");
        }
        for (Genus g : genera.values()) {
            out.write(in + "<Genus" + attr("GenID", g.getGenID()) + attr("Name", g.getName()) + attr("Author", g.getAuthor())
                    + attr("Colour", g.getColour() != null ? ColourUtils.DBColourString(g.getColour(), false, false) : null) + "/>\n");
        }
        for (Taxon t : taxa.values()) {
            out.write(in + "<Taxon" + attr("SpecID", t.getSpecID()) + attr("GenID", t.getGenID()) + attr("Species", t.getSpecies())
                    + attr("Author", t.getAuthor()) + attr("CatMnem", t.getCatMnem()) + attr("AlphaCode", t.getAlphaCode()) + "/>\n");
        }
        for (TxGroup g : groups.values()) {
            // TxGroup.getColour falls back to black, so a group colour is never null here, unlike
            // the genus and category colours.
            out.write(in + "<TxGroup" + attr("GrpID", g.getID()) + attr("Name", g.getName()) + attr("Descr", g.getDescr())
                    + attr("Colour", ColourUtils.DBColourString(g.getColour(), false, false)) + ">\n");
            // getMembers may query TXGROUP_MBR on first use when connected.
            for (int specID : g.getMembers()) {
                out.write(in2 + "<Member" + attr("SpecID", specID) + "/>\n");
            }
            out.write(in + "</TxGroup>\n");
        }
        for (TxGroupSet s : sets.values()) {
            // Ordered is written as true or false and read back with Boolean.parseBoolean, so a
            // missing attribute reads as false.
            out.write(in + "<TxGroupSet" + attr("GrpSetID", s.getID()) + attr("Name", s.getName()) + attr("Ordered", s.isOrdered()) + ">\n");
            for (TxGroup g : s.getGroups()) {
                out.write(in2 + "<Group" + attr("GrpID", g.getID()) + "/>\n");
            }
            out.write(in + "</TxGroupSet>\n");
        }
    }

    /** Reads what writeXML wrote (children of root) into this workspace store; a bad element adds an exception. */
    void parseXML(Element root, List<SBException> exceptions) {
        // Children are handled in document order. A taxon looks up its genus and a set looks up
        // its groups at parse time, so they must follow those elements.
        for (Element e : root.getChildren()) {
            try {
                switch (e.getName()) {
                    // The discipline is read from its single-character code by Discipline.getDisc,
                    // and the colour string by ColourUtils.getColour.
                    case "Category" -> db.getCategoryService().putCategory(new Category(e.getAttributeValue("Mnem"),
                            e.getAttributeValue("Name"), Discipline.getDisc(e.getAttributeValue("Disc")),
                            ColourUtils.getColour(e.getAttributeValue("Colour"))));
                    case "Genus" -> genera.put(id(e, "GenID"), new Genus(id(e, "GenID"), e.getAttributeValue("Name"),
                            e.getAttributeValue("Author"), ColourUtils.getColour(e.getAttributeValue("Colour"))));
                    // A taxon without a GenID reads id 0. That genus is normally absent, so the
                    // taxon gets a null genus instead of an error.
                    case "Taxon" -> taxa.put(id(e, "SpecID"), new Taxon(db, id(e, "SpecID"), genera.get(id(e, "GenID")), e.getAttributeValue("Species"),
                            e.getAttributeValue("Author"), e.getAttributeValue("CatMnem"), e.getAttributeValue("AlphaCode")));
                    case "TxGroup" -> {
                        TxGroup g = new TxGroup(db, id(e, "GrpID"), e.getAttributeValue("Name"), e.getAttributeValue("Descr"),
                                ColourUtils.getColour(e.getAttributeValue("Colour")));
                        Set<Integer> members = new HashSet<>();
                        for (Element m : e.getChildren("Member")) {
                            members.add(id(m, "SpecID"));
                        }
                        g.setMembers(members);
                        groups.put(g.getID(), g);
                    }
                    case "TxGroupSet" -> {
                        TxGroupSet s = new TxGroupSet(db, id(e, "GrpSetID"), e.getAttributeValue("Name"),
                                Boolean.parseBoolean(e.getAttributeValue("Ordered")));
                        List<TxGroup> l = new ArrayList<>();
                        for (Element m : e.getChildren("Group")) {
                            TxGroup g = groups.get(id(m, "GrpID"));
                            if (g == null) {
                                // An unknown group aborts only this set. The SBException is caught
                                // below, and parsing goes on with the next element.
                                throw new SBException("Taxon group set " + s.getName() + ": unknown group " + id(m, "GrpID"));
                            }
                            l.add(g);
                        }
                        s.setGroups(l);
                        sets.put(s.getID(), s);
                    }
                    default -> {
                    }
                }
            } catch (SBException ex) {
                exceptions.add(ex);
            } catch (RuntimeException ex) {
                // Other runtime failures, such as NumberFormatException from a non-numeric id, are
                // wrapped in an SBException naming the element.
                exceptions.add(new SBException("Bad " + e.getName() + " element: " + ex.getMessage(), ex));
            }
        }
    }

    private static int id(Element e, String attr) {
        // A missing attribute defaults to "0", so a missing id parses as 0. A non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(e.getAttributeValue(attr, "0"));
    }
}
