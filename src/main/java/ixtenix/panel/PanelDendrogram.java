package ixtenix.panel;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;

import util.SBException;

/**Dendrogram inner panel: a cluster tree joining the parent's samples by the similarity of their taxa
 * (those of the panel's filter), drawn across at the sample positions.*/
public class PanelDendrogram extends PanelTaxonBase {

    PanelDendrogram(PanelTaxonGroup parent, PanelTaxonOcc occ) {
        super(parent, occ);
    }

    PanelDendrogram(PanelTaxonGroup parent, PanelTaxonOcc occ, PanelTaxonOcc.Filter filter) {
        super(parent, occ, filter);
    }

    private PanelDendrogramProperties p() {
        return (PanelDendrogramProperties) getPanelTaxonOcc().getProperties();
    }

    @Override
    PanelTaxonPropertiesBase getPanelTaxonProperties() {
        return p();
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            int firstSample, int lastSample, Integer iKey, HashSet<CorrelationPoint> eventLines,
            List<String> overplotStackSubHeaders, float headerKeyHeight) {
        // TODO fill: the tree: leaves at parent.getSamplePosition(i), each join at x = similarity scaled to the width
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p().width;
    }

    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the cluster (its samples) whose join is nearest to (x, y)
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        return o != null ? o.toString() : null;
    }

    @Override
    void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException {
        // TODO fill: sample x taxon matrix over parent.plotSmpdtl with useOcc (counts, or presence if p().presenceOnly);
        // agglomerative clustering (similarity, e.g. Jaccard / Bray-Curtis, average linkage) into a tree
    }
}
