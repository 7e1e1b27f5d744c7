package model3;

import com.stratadata.model3.taxon.Genus;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.jdom2.Element;
import util.SBException;

/**
 * Taxa, genera, taxon groups and group sets of one SBdb (area: taxa). Connected: read from TAXON/GENUS/TXGROUP/TXGROUPSET
 * on a cache miss. Workspace: only what was copied in (the fill methods) or read from XML.
 */
class TaxonStore {

    private final SBdb db;
    private final Map<Integer, Taxon> taxa = new HashMap<>();
    private final Map<Integer, Genus> genera = new HashMap<>();
    private final Map<Integer, TxGroup> groups = new HashMap<>();
    private final Map<Integer, TxGroupSet> sets = new HashMap<>();

    TaxonStore(SBdb db) {
        this.db = db;
    }

    Taxon getTaxon(int specID) {
        Taxon t = taxa.get(specID);
        if (t == null && db.isConnected()) {
            // TODO fill: SELECT gen_id,species,author,cat_mnem,alpha_code FROM TAXON WHERE spec_id=?; genus via getGenus; cache
        }
        return t;
    }

    void putTaxon(Taxon t) {
        taxa.put(t.getSpecID(), t);
    }

    /** The genus; null if none (GENUS gen_id, genus, author, colour). */
    Genus getGenus(int genID) {
        Genus g = genera.get(genID);
        if (g == null && db.isConnected()) {
            // TODO fill: as documented; cache
        }
        return g;
    }

    void fillTaxon(SBdb fromDb, Taxon dbTaxon) {
        if (dbTaxon == null || taxa.containsKey(dbTaxon.getSpecID())) {
            return;
        }
        Genus g = dbTaxon.getGenus();
        if (g != null) {
            genera.putIfAbsent(g.getGenID(), g.getGenusCopy());
        }
        Taxon t = new Taxon(db, dbTaxon.getSpecID(), g != null ? genera.get(g.getGenID()) : null, dbTaxon.getSpecies(),
                dbTaxon.getAuthor(), dbTaxon.getCatMnem(), dbTaxon.getAlphaCode());
        t.setLink(dbTaxon);
        taxa.put(t.getSpecID(), t);
    }

    TxGroup getTxGroup(int grpID) {
        TxGroup g = groups.get(grpID);
        if (g == null && db.isConnected()) {
            // TODO fill: SELECT name,descr,colour FROM TXGROUP WHERE grp_id=?; cache
        }
        return g;
    }

    void fillTxGroup(SBdb fromDb, int grpID) {
        if (groups.containsKey(grpID)) {
            return;
        }
        TxGroup dbGroup = fromDb.getTxGroup(grpID);
        if (dbGroup != null) {
            TxGroup g = new TxGroup(db, grpID, dbGroup.getName(), dbGroup.getDescr(), dbGroup.getColour());
            g.setMembers(new HashSet<>(dbGroup.getMembers()));
            g.setLink(dbGroup);
            groups.put(grpID, g);
            // TODO fill: also fillTaxon for each member so that the workspace knows the taxa
        }
    }

    TxGroupSet getTxGroupSet(int grpSetID) {
        TxGroupSet s = sets.get(grpSetID);
        if (s == null && db.isConnected()) {
            // TODO fill: SELECT name,ordered FROM TXGROUPSET WHERE grpset_id=?; cache
        }
        return s;
    }

    void fillTxGroupSet(SBdb fromDb, int grpSetID) {
        if (sets.containsKey(grpSetID)) {
            return;
        }
        TxGroupSet dbSet = fromDb.getTxGroupSet(grpSetID);
        if (dbSet != null) {
            List<TxGroup> l = new ArrayList<>();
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

    /** Writes genera, taxa, categories, groups, group sets and synonym rows as XML elements. */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        // TODO fill: <Category .../>, <Genus .../>, <Taxon .../>, <TxGroup ...><Member SpecID=/></TxGroup>, <TxGroupSet ...><Group GrpID=/>
    }

    /** Reads what writeXML wrote into this (workspace) store. */
    void parseXML(Element root, List<SBException> exceptions) {
        // TODO fill: the inverse of writeXML
    }
}
