package ixtenix.legacy;

import java.sql.SQLException;

import ixtenix.core.ChartManager;

import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**Converts a legacy chart into a stored block template (and, for a well
 * chart, a chart template with the block for its well).*/
public class LegacyChartConverter {

    private final SBdb sbdb;
    private final ChartManager cm;
    private final LegacyChart chart;
    private final LegacyChartPanelOption panelOption;
    private final int projID;

    public LegacyChartConverter(SBdb sbdb, ChartManager cm, LegacyChart chart, LegacyChartPanelOption panelOption, int projID) {
        this.sbdb = sbdb;
        this.cm = cm;
        this.chart = chart;
        this.panelOption = panelOption;
        this.projID = projID;
    }

    /**@return the new ChartTemplate (WELL charts) or BlockTemplate (TEMPLATE charts).*/
    public Object convertLegacyChart() throws SQLException, SBException, SBPermissionException, InvalidFieldException {
        // TODO fill: per panel, LegacyChartPanelConverter.getPanelType/getPanelProperties (header and
        // key panels: getHeaderPanel/getKeyPanel); a panel template per panel (new, or cm.findSimilar
        // for SIMILAR) with its interp (getInterpID) and scheme; a WELL block template with the
        // occurrences (cm.addBlockTemplate); for WELL charts a chart template with the block for the
        // well, header and key (cm.addChartTemplate); commit
        throw new UnsupportedOperationException("TODO");
    }
}
