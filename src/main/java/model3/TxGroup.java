package model3;

import com.stratadata.model3.taxon.SynonymService;
import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import model3.exception.SuppressedSQLException;
import util.SBObservable;

/**
 * A taxon group (table TXGROUP grp_id, name, descr, colour, proj_id) and its member taxa (TXGROUP_MBR grp_id, spec_id),
 * loaded lazily. In a workspace getLink() is the database group. Observers are told when the members change.
 */
public class TxGroup extends SBObservable implements Comparable<TxGroup> {

    private final SBdb db;
    private final int grpID;
    private final String name;
    private final String descr;
    private final Color colour;
    private Set<Integer> members;
    private TxGroup link;

    public TxGroup(SBdb db, int grpID, String name, String descr, Color colour) {
        this.db = db;
        this.grpID = grpID;
        this.name = name;
        this.descr = descr;
        this.colour = colour;
    }

    public int getID() {
        return grpID;
    }

    public String getName() {
        return name;
    }

    /** Description; null if none. */
    public String getDescr() {
        return descr;
    }

    public Color getColour() {
        return colour != null ? colour : Color.BLACK;
    }

    /** The member spec ids, loaded once when connected. */
    public Set<Integer> getMembers() {
        if (members == null) {
            members = new HashSet<>();
            if (db.isConnected()) {
                try (ResultSet rs = TaxonStore.query(db, "SELECT spec_id FROM TXGROUP_MBR WHERE grp_id=?", grpID)) {
                    while (rs.next()) {
                        members.add(rs.getInt(1));
                    }
                } catch (SQLException e) {
                    throw SuppressedSQLException.withoutRollback(e);
                }
            }
        }
        return members;
    }

    /** Puts the members (workspace copy, XML) and tells the observers. */
    public void setMembers(Set<Integer> members) {
        this.members = members;
        setChanged();
        notifyObservers(this);
    }

    /** Whether the taxon is a member; with synSchID > 0 also when a member has the same preferred taxon in that scheme. */
    public boolean isMember(int specID, int synSchID) {
        if (getMembers().contains(specID)) {
            return true;
        }
        if (synSchID > 0) {
            SynonymService syn = db.getSynonymService();
            int pref = syn.getPreferredSpecID(synSchID, specID);
            for (int m : members) {
                if (syn.getPreferredSpecID(synSchID, m) == pref) {
                    return true;
                }
            }
        }
        return false;
    }

    public TxGroup getLink() {
        return link;
    }

    public void setLink(TxGroup link) {
        this.link = link;
    }

    @Override
    public int compareTo(TxGroup o) {
        return name.compareToIgnoreCase(o.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
