package model3;

import java.util.List;

/**
 * A well in a workspace: a copy of a database well (getLink()) whose data is filled on demand from it (the fill
 * methods) or read from XML. Nothing is loaded lazily: what is not filled is empty.
 */
public class WsWell extends Well {

    private Well link;

    public WsWell(SBdb ws, int wellID, String wellName, String wellCode, char type, char units, double td, WellHeader header) {
        super(ws, wellID, wellName, wellCode, type, units, td, header);
    }

    /** The database well this copy comes from (null for an XML well not yet linked). */
    public Well getLink() {
        return link;
    }

    public void setLink(Well link) {
        this.link = link;
    }

    /** Copies the given analyses of the linked well (with their samples, headers and occurrences) into this well. */
    public void fillAnalyses(List<Smpdtl> dbAnalyses, boolean withOccurrences, int flags) {
        // TODO fill: for each analysis, the workspace sample with the same sample id (copied from its db sample if missing),
        //  a copy of the Smpdtl (and of its AnalystHeader, taxa via ws.fillTaxon) with occurrences when withOccurrences; flags unused (0)
    }

    /** Copies the curves with this abbreviation from the linked well (and its log definition via fillLogDef). */
    public void fillCurves(String abr) {
        // TODO fill: link.getCurveService().getCurves(abr) -> getCurveService().addCurve(copy); db.fillLogDef(link's LogDef)
    }

    /** Copies the given lithology intervals (and their Lithology entries) into this well. */
    public void fillLithology(List<LithBase> dbIntervals) {
        // TODO fill: getLithIntervals().addAll(copies), lithologies put into ws Lithdesc
    }

    /** Copies the linked well's cores between top and base (null: unbounded); all: also cores with no shift. */
    public void fillCores(Double top, Double base, boolean all) {
        // TODO fill: getCores().addAll(matching link.getCores())
    }

    /** Copies the linked well's TVD list (reload: read it again from the database first). */
    public void fillTVD(boolean reload) {
        // TODO fill: tvdList = copy of link.getTVDlist(reload)
    }

    @Override
    public void loadInterps() throws java.sql.SQLException {
        interpsLoaded = true;
    }

    @Override
    public void loadAnalyses() throws java.sql.SQLException {
        analysesLoaded = true;
    }
}
