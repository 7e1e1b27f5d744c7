package ixtenix.panel;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import util.SBException;

/**Zones column: the interpretation's chrono- or lithostratigraphic zones (IGD intervals) between their samples.*/
public class PanelZones extends WellColumnPanel<PanelZonesProperties> {

    PanelZones(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelZonesProperties.class);
    }

    /**@return the IGD type of the zones: 2 lithostratigraphy, 3 chronostratigraphy, 4 biozones.*/
    public int getIGDType() {
        return switch (getPanelType()) {
            case LITHOZONE -> 2;
            case CHRONOZONE -> 3;
            default -> 4;
        };
    }

    /**@return the ID of the scheme shown, or 0 for all schemes of the type.*/
    int getSchemeID() {
        return p.getIGDSchemeID();
    }

    @Override
    public Collection<Integer> getVisibleSchemes(int igdType) {
        if (igdType != getIGDType()) {
            return Collections.emptyList();
        }
        // TODO fill: with no scheme set, the IDs of the schemes of the zones loaded
        return getSchemeID() > 0 ? List.of(getSchemeID()) : Collections.emptyList();
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: per zone (hierarchy columns): box from top to base sample depth, colour (p.useColours), name or
        // abbreviation (p.useAbrs, vertical if p.vertPref), boundary depths (p.drawBndDepths), disconformable/
        // uncertain boundaries; add the boundaries to cLines for the panel's correlation type
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.columnWidth;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the IGDIntervalZone at y (and hierarchy column at x)
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: the interpretation's (getInterpID(block)) zones of getIGDType() and getSchemeID()
        // (WellInterp.getIGDList) with their depths
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        return switch (getIGDType()) {
            case 2 -> type == CorrelationType.LITHO;
            case 3 -> type == CorrelationType.CHRONO;
            default -> type == CorrelationType.BIOZONE;
        };
    }
}
