package ixtenix.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import ixtenix.core.ChartProperties;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;

/**Helpers over the blocks of a chart.*/
public final class BlockUtils {

    private BlockUtils() {
    }

    /**Offsets the chart blocks vertically so the datum line of the
     * correlation that has one is level across them (blocks without the line
     * keep no offset). With a secondary datum line the blocks are first
     * rescaled so the two lines are as far apart as in the first block that
     * has both. With no datum, a SEA_LEVEL chart datum levels depth 0 of the
     * depth-scaled blocks; otherwise all offsets are 0.*/
    public static void setBlockDatumOffsets(List<ChartBlockBase> blocks, List<Correlation> correlations, ChartProperties cp) {
        Correlation c = correlations.stream().filter(Correlation::hasDatum).findFirst().orElse(null);
        List<ChartBlock> chartBlocks = blocks.stream().filter(ChartBlock.class::isInstance).map(ChartBlock.class::cast).toList();
        Function<ChartBlock, Float> level;
        if (c != null) {
            if (c.getDatumSecondary() != null) {
                stretch(chartBlocks, c.getDatumPrimary(), c.getDatumSecondary());
            }
            level = b -> datumY(b, c.getDatumPrimary());
        } else if (cp.getChartDatum() == ChartProperties.ChartDatum.SEA_LEVEL) {
            level = b -> b.getProp().getScaleType() == BlockProperties.ScaleType.AGE ? null : b.getProp().scaleDepth(0);
        } else {
            level = b -> null;
        }
        float maxY = (float) chartBlocks.stream().map(level).filter(y -> y != null).mapToDouble(y -> y).max().orElse(0);
        for (ChartBlock b : chartBlocks) {
            Float y = level.apply(b);
            b.setDatumOffset(y != null ? maxY - y : 0);
        }
    }

    /**Rescales the blocks (and their correlation points) so the lines l1 and
     * l2 are as far apart as in the first block holding both; the rescaled
     * blocks are then told (PROPERTY change) so their data is reloaded.*/
    private static void stretch(List<ChartBlock> blocks, CorrelationLine l1, CorrelationLine l2) {
        Float ref = null;
        List<ChartBlock> changed = new ArrayList<>();
        for (ChartBlock b : blocks) {
            Float y1 = datumY(b, l1);
            Float y2 = datumY(b, l2);
            if (y1 == null || y2 == null || Math.abs(y2 - y1) < 0.01) {
                continue;
            }
            if (ref == null) {
                ref = y2 - y1;
                continue;
            }
            float k = ref / (y2 - y1);
            if (k <= 0 || Math.abs(k - 1) < 0.001) {
                continue;
            }
            BlockProperties p = b.getProp();
            b.setScale(p.getScaleType() == BlockProperties.ScaleType.AGE ? p.getScale() * k : p.getScale() / k);
            b.correlationPoints.replaceAll((type, points) -> {
                HashSet<CorrelationPoint> scaled = new HashSet<>();
                points.forEach(pt -> scaled.add(new CorrelationPoint(pt, pt.ypos() * k)));
                return scaled;
            });
            b.setPropertyChanged();
            changed.add(b);
        }
        changed.forEach(ChartBlock::notifyListeners);
    }

    private static Float datumY(ChartBlock block, CorrelationLine line) {
        Collection<CorrelationPoint> points = block.getYPos(line);
        return points == null || points.isEmpty() ? null : points.iterator().next().ypos();
    }
}
