package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import model3.exception.SuppressedSQLException;
import util.SBObservable;

/**
 * An ordered or unordered set of taxon groups (table TXGROUPSET grpset_id, name, ordered; SETMBR grpset_id, grp_id, seq),
 * loaded lazily. In a workspace getLink() is the database set.
 */
public class TxGroupSet extends SBObservable {

    private final SBdb db;
    private final int grpSetID;
    private final String name;
    private final boolean ordered;
    private List<TxGroup> groups;
    private TxGroupSet link;

    public TxGroupSet(SBdb db, int grpSetID, String name, boolean ordered) {
        this.db = db;
        this.grpSetID = grpSetID;
        this.name = name;
        this.ordered = ordered;
    }

    public int getID() {
        return grpSetID;
    }

    public String getName() {
        return name;
    }

    /** Whether the groups have a meaningful order (SETMBR.seq) rather than alphabetical. */
    public boolean isOrdered() {
        return ordered;
    }

    /** The groups in set order (seq), loaded once when connected. */
    public List<TxGroup> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
            if (db.isConnected()) {
                try (ResultSet rs = TaxonStore.query(db, "SELECT grp_id FROM SETMBR WHERE grpset_id=? ORDER BY seq", grpSetID)) {
                    while (rs.next()) {
                        TxGroup g = db.getTxGroup(rs.getInt(1));
                        if (g != null) {
                            groups.add(g);
                        }
                    }
                } catch (SQLException e) {
                    throw SuppressedSQLException.withoutRollback(e);
                }
            }
        }
        return groups;
    }

    public void setGroups(List<TxGroup> groups) {
        this.groups = groups;
        setChanged();
        notifyObservers(this);
    }

    /** Whether the taxon belongs to any group of the set (synonyms as TxGroup.isMember); members load lazily, whatever load says. */
    public boolean isMember(int specID, int synSchID, boolean load) {
        for (TxGroup g : getGroups()) {
            if (g.isMember(specID, synSchID)) {
                return true;
            }
        }
        return false;
    }

    /** Compares two groups by their position in the set (ordered) or by name. */
    public int compareGroups(TxGroup g1, TxGroup g2) {
        return ordered ? Integer.compare(getGroups().indexOf(g1), getGroups().indexOf(g2)) : g1.compareTo(g2);
    }

    public TxGroupSet getLink() {
        return link;
    }

    public void setLink(TxGroupSet link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
