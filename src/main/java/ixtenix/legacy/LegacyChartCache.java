package ixtenix.legacy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model3.SBdb;

import util.SBException;

/**Finds legacy charts, keeping those already read.*/
public class LegacyChartCache {

    private final List<LegacyChart> cache = new ArrayList<>();

    /**@param chartName name pattern (SQL like, case ignored), or null
     * @param wellName well name pattern, or null
     * @param type kind of chart, or null for all*/
    public List<LegacyChart> searchLegacyCharts(SBdb sbdb, String chartName, String wellName, LegacyChartType type)
        throws SQLException, SBException {
        // TODO fill: SELECT from LEGACY_CHART (chart_id, descr, well_id, type, units) joined to WELLS
        // (well_name), filtered by the patterns and type; panels from LEGACY_CHART_PANEL (chart_id,
        // panel_no, sbtype, atts, more_atts); reuse charts already in the cache
        return new ArrayList<>(cache);
    }
}
