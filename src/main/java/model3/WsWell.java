package model3;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import model3.exception.SuppressedSQLException;

/**
 * A well in a workspace: a copy of a database well (getLink()) whose data is filled on demand from it (the fill
 * methods) or read from XML. Nothing is loaded lazily: what is not filled is empty. Immutable data objects (analyst
 * headers, lithologies, curves, intervals, cores, TVD points) are shared with the database well.
 */
public class WsWell extends Well {

    private Well link;

    public WsWell(SBdb ws, int wellID, String wellName, String wellCode, char type, char units, double td, WellHeader header) {
        super(ws, wellID, wellName, wellCode, type, units, td, header);
        samples = new ArrayList<>();
        analystHeaders = new ArrayList<>();
        cores = new ArrayList<>();
        casings = new ArrayList<>();
        markers = new ArrayList<>();
        lithIntervals = new ArrayList<>();
    }

    /** The database well this copy comes from (null for an XML well not yet linked). */
    public Well getLink() {
        return link;
    }

    public void setLink(Well link) {
        this.link = link;
    }

    /** The workspace sample with dbSample's id; when missing and add, a copy put in depth order (else null). */
    public Sample getWsSample(Sample dbSample, boolean add) {
        for (Sample s : samples) {
            if (s.getSampleID() == dbSample.getSampleID()) {
                return s;
            }
        }
        return add ? addSample(new Sample(db, dbSample)) : null;
    }

    /** Puts a sample in depth order (its lithologies into the workspace dictionary) and tells the observers. */
    Sample addSample(Sample s) {
        int i = 0;
        while (i < samples.size() && samples.get(i).getDepth() <= s.getDepth()) {
            i++;
        }
        samples.add(i, s);
        s.getLithology().getLithology().forEach(this::putLithology);
        fireChanged(s);
        return s;
    }

    private void putLithology(SampleLithologyUnit u) {
        if (u.getLithology() != null) {
            db.getLithdesc().putLithology(u.getLithology());
        }
    }

    /**
     * Copies the given analyses of the linked well (with their samples and headers, and their occurrences and taxa when
     * withOccurrences) into this well; an analysis copied before without occurrences gets them now. flags: unused (0).
     */
    public void fillAnalyses(List<Smpdtl> dbAnalyses, boolean withOccurrences, int flags) {
        SBdb from = link.getDataModel();
        for (Smpdtl d : dbAnalyses) {
            Sample s = getWsSample(d.sample, true);
            Smpdtl c = s.getSmpdtls().stream().filter(x -> x.smpdtlID == d.smpdtlID).findFirst().orElse(null);
            if (c == null) {
                if (!analystHeaders.contains(d.header)) {
                    analystHeaders.add(d.header);
                    db.fillUser(from, d.header.analystUsrid);
                    from.getAbundanceSchemeService().findAbundanceScheme(d.header.abnSchID)
                            .ifPresent(db.getAbundanceSchemeService()::addAbundanceScheme);
                }
                c = d.copy(s, d.header);
                s.getSmpdtls().add(c);
            }
            if (withOccurrences && c.occurrences.isEmpty()) {
                for (TaxonOcc o : d.occurrences) {
                    db.fillTaxon(from, o.taxon);
                    from.getSpeciesTypeService().getSpeciesType(o.specType > 0 ? o.specType : null)
                            .ifPresent(db.getSpeciesTypeService()::addSpeciesType);
                    c.occurrences.add(o.copy(db.getTaxon(o.getSpecID())));
                }
            }
        }
    }

    /** Copies the curves with this abbreviation from the linked well (and its log definition via fillLogDef). */
    public void fillCurves(String abr) {
        if (getCurveService().getCurves(abr).isEmpty()) {
            link.getCurveService().getCurves(abr).forEach(getCurveService()::addCurve);
        }
        try {
            db.fillLogDef(link.getDataModel().getLogDef(abr));
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /** Copies the given lithology intervals (and their Lithology entries) into this well, kept in depth order. */
    public void fillLithology(List<LithBase> dbIntervals) {
        for (LithBase b : dbIntervals) {
            if (!lithIntervals.contains(b)) {
                lithIntervals.add(b);
                if (b instanceof LithInterval li) {
                    li.getLithology().forEach(this::putLithology);
                }
            }
        }
        lithIntervals.sort(Comparator.comparingDouble(LithBase::getTopDepth));
    }

    /** Copies the linked well's cores overlapping top..base (null: unbounded); all: also cores with no shift. */
    public void fillCores(Double top, Double base, boolean all) {
        try {
            for (Core c : link.getCores()) {
                if ((all || c.shift() != 0) && (top == null || c.base() >= top) && (base == null || c.top() <= base) && !cores.contains(c)) {
                    cores.add(c);
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        cores.sort(Comparator.comparingDouble(Core::top));
    }

    /** Copies the given casing shoes of the linked well into this well (as in the database: by depth). */
    public void fillCasings(List<Casing> dbCasings) {
        addMissing(casings, dbCasings);
        casings.sort(Comparator.comparingDouble(Casing::depth));
    }

    /** Copies the given depth markers of the linked well into this well. */
    public void fillMarkers(List<Marker> dbMarkers) {
        addMissing(markers, dbMarkers);
        markers.sort(Comparator.comparingDouble(Marker::depth));
    }

    private static <T> void addMissing(List<T> to, List<T> from) {
        from.stream().filter(x -> !to.contains(x)).forEach(to::add);
    }

    /** Copies the linked well's TVD list (reload: read it again from the database first). */
    public void fillTVD(boolean reload) {
        try {
            tvdList = link.getTVDlist(reload);
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    @Override
    public void loadInterps() throws SQLException {
        interpsLoaded = true;
    }

    @Override
    public void loadAnalyses() throws SQLException {
        analysesLoaded = true;
    }
}
