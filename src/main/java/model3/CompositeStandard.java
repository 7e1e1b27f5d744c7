package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;
import com.stratadata.model3.taxon.SynonymService;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import model3.exception.SuppressedSQLException;
import util.SBObservable;

/**
 * A composite standard (table CMPSTD std_id, name, agecurve_id): events placed in composite standard units (CSU), turned
 * into ages by its age curve. Events load lazily (CMPSTD_EVENT). Observers are told when the events change.
 */
public class CompositeStandard extends SBObservable {

    /** An age range, either end may be null. */
    public static class AgeRange {
        private final Double minAge, maxAge;

        public AgeRange(Double minAge, Double maxAge) {
            this.minAge = minAge;
            this.maxAge = maxAge;
        }

        public Double getMinAge() {
            return minAge;
        }

        public Double getMaxAge() {
            return maxAge;
        }
    }

    final SBdb db;
    private final int stdID;
    private final String name;
    private final int ageCurveID;
    private List<CompositeStandardEvent> events;
    private CompositeStandard link;

    public CompositeStandard(SBdb db, int stdID, String name, int ageCurveID) {
        this.db = db;
        this.stdID = stdID;
        this.name = name;
        this.ageCurveID = ageCurveID;
    }

    public int getID() {
        return stdID;
    }

    /** Same as getID. */
    public int getStdID() {
        return stdID;
    }

    public String getName() {
        return name;
    }

    public int getAgeCurveID() {
        return ageCurveID;
    }

    /** Loads the events once (connected: CMPSTD_EVENT with EVENTDIC). */
    public void loadEvents() {
        if (events == null) {
            try {
                events = !db.isConnected() ? new ArrayList<>() : SchemeStore.list(db, "SELECT * FROM CMPSTD_EVENT WHERE std_id=? ORDER BY csu",
                        rs -> {
                            SBEvent e = db.schemeStore().getSBEvent(rs.getInt("ev_id"));
                            return e == null ? null : new CompositeStandardEvent(e, EventType.valueOf(rs.getString("ev_type")), rs.getDouble("csu"),
                                    WellStore.getDouble(rs, "err_minus"), WellStore.getDouble(rs, "err_plus"), Discipline.getDisc(rs.getString("disc_id")),
                                    Confidence.getConfidence(rs.getInt("confidence")), rs.getString("comments"));
                        }, stdID);
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
    }

    /** Puts events (workspace copy, XML) and tells the observers. */
    public void setEvents(List<CompositeStandardEvent> events) {
        this.events = events;
        setChanged();
        notifyObservers(this);
    }

    /** The events in CSU order (copy: the caller may sort it); load: load them first if needed. */
    public List<CompositeStandardEvent> getEvents(boolean load) {
        if (load) {
            loadEvents();
        }
        return events == null ? new ArrayList<>() : new ArrayList<>(events);
    }

    /** The events ordered by age, oldest last (ageL2R) or first; load as getEvents. */
    public List<CompositeStandardEvent> getEventsByCSU(boolean ageL2R, boolean load) {
        List<CompositeStandardEvent> l = getEvents(load);
        l.sort(ageL2R ? java.util.Comparator.naturalOrder() : java.util.Comparator.reverseOrder());
        return l;
    }

    /** The age (Ma) at a CSU, through the age curve (the CSU itself if there is none). */
    public double getAge(double csu) {
        AgeCurve c = ageCurveID > 0 ? db.getAgeCurve(ageCurveID) : null;
        return c != null ? c.getAge(csu) : csu;
    }

    /** The age of an event of this type on the standard; NaN if absent. */
    public double getAge(int evID, EventType type) {
        for (CompositeStandardEvent e : getEvents(true)) {
            if (e.getEvID() == evID && e.getType() == type) {
                return getAge(e.getCSU());
            }
        }
        return Double.NaN;
    }

    /** The age of the taxon's event of this type; NaN if absent. */
    public double getSpecAge(int specID, EventType type) {
        for (CompositeStandardEvent e : getEvents(true)) {
            if (e.getEvent().getSpecID() == specID && e.getType() == type) {
                return getAge(e.getCSU());
            }
        }
        return Double.NaN;
    }

    /**
     * The age range of a taxon: from its TOP (youngest) to its BASE (oldest) events, a SINGLE event giving both ends; null if the
     * standard has none. useSynonyms is not applied: the standard has no synonym scheme to read synonyms from.
     */
    public AgeRange getAgeRange(Taxon taxon, boolean useSynonyms) {
        Double min = null, max = null;
        boolean found = false;
        for (CompositeStandardEvent e : getEvents(true)) {
            if (e.getEvent().getSpecID() == taxon.getSpecID()) {
                found = true;
                double age = getAge(e.getCSU());
                if (e.getType() != EventType.BASE && (min == null || age < min)) {
                    min = age;
                }
                if (e.getType() != EventType.TOP && (max == null || age > max)) {
                    max = age;
                }
            }
        }
        return found ? new AgeRange(min, max) : null;
    }

    /** Whether the standard has an event of the taxon (or, with synSchID > 0, of a taxon with the same preferred taxon). */
    public boolean hasTaxon(int specID, int synSchID, boolean load) {
        SynonymService syn = db.getSynonymService();
        int pref = synSchID > 0 ? syn.getPreferredSpecID(synSchID, specID) : specID;
        return getEvents(load).stream()
                .anyMatch(e -> (synSchID > 0 ? syn.getPreferredSpecID(synSchID, e.getEvent().getSpecID()) : e.getEvent().getSpecID()) == pref);
    }

    public double getMinAge() {
        return getEvents(true).stream().mapToDouble(e -> getAge(e.getCSU())).min().orElse(0);
    }

    public double getMaxAge() {
        return getEvents(true).stream().mapToDouble(e -> getAge(e.getCSU())).max().orElse(0);
    }

    public CompositeStandard getLink() {
        return link;
    }

    public void setLink(CompositeStandard link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
