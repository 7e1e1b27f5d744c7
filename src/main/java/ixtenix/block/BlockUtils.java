package ixtenix.block;

import java.util.Collection;
import java.util.List;

import ixtenix.core.ChartProperties;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;

/**Helpers over the blocks of a chart.*/
public final class BlockUtils {

    private BlockUtils() {
    }

    /**Offsets the chart blocks vertically so the datum line of the
     * correlation that has one is level across them (blocks without the line
     * keep no offset); with no datum all offsets are 0.*/
    public static void setBlockDatumOffsets(List<ChartBlockBase> blocks, List<Correlation> correlations, ChartProperties cp) {
        CorrelationLine datum = correlations.stream().filter(Correlation::hasDatum)
            .map(Correlation::getDatumPrimary).findFirst().orElse(null);
        // TODO fill: cp.getChartDatum() SEA_LEVEL: offset blocks so depth 0 is level; a
        // secondary datum line stretches the blocks between the two lines
        float maxY = 0;
        for (ChartBlockBase b : blocks) {
            if (b instanceof ChartBlock cb) {
                Float y = datum != null ? datumY(cb, datum) : null;
                if (y != null) {
                    maxY = Math.max(maxY, y);
                }
            }
        }
        for (ChartBlockBase b : blocks) {
            if (b instanceof ChartBlock cb) {
                Float y = datum != null ? datumY(cb, datum) : null;
                cb.setDatumOffset(y != null ? maxY - y : 0);
            }
        }
    }

    private static Float datumY(ChartBlock block, CorrelationLine line) {
        Collection<CorrelationPoint> points = block.getYPos(line);
        return points == null || points.isEmpty() ? null : points.iterator().next().ypos();
    }
}
