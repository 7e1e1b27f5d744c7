package model3;

import com.stratadata.model3.event.EventType;
import java.util.ArrayList;
import java.util.List;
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

    private final SBdb db;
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
            events = new ArrayList<>();
            if (db.isConnected()) {
                // TODO fill: SELECT ev_id,ev_type,csu,err_minus,err_plus,disc_id,confidence,comments FROM CMPSTD_EVENT WHERE std_id=?
                //  ORDER BY csu; SBEvents from SchemeStore.getSBEvent(ev_id)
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

    /** The age range of a taxon (its top and base events; single events give both); synonyms: TODO apply preferred taxa. */
    public AgeRange getAgeRange(Taxon taxon, boolean useSynonyms) {
        // TODO fill: ages of the taxon's TOP (min age) and BASE (max age) events, SINGLE for both; with synonyms also of its junior synonyms
        return new AgeRange(null, null);
    }

    /** Whether the standard has an event of the taxon (or, with synSchID > 0, of a taxon with the same preferred taxon). */
    public boolean hasTaxon(int specID, int synSchID, boolean load) {
        // TODO fill: as documented, synonyms through db.getSynonymService().getPreferredSpecID
        return getEvents(load).stream().anyMatch(e -> e.getEvent().getSpecID() == specID);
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
