package ixtenix.core;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.data.ScaleConverter;

import model3.IGDInterval;
import model3.IGDIntervalZone;
import model3.LithostratUnit;
import model3.Well;
import model3.WellInterp;

/**The layout column of one chart block.*/
class ChartBlockColumn extends BlockColumn {

    final ChartBlock block;

    ChartBlockColumn(ChartBlock block) {
        this.block = block;
    }

    @Override
    float getWidth(ChartProperties cp) {
        return block.getWidth(cp);
    }

    @Override
    float getTotalHeight(ChartProperties cp) {
        return block.getTotalHeight(cp, Chart.Mode.NORMAL);
    }

    @Override
    List<ChartBlockBase> getBlocks() {
        return List.of(block);
    }

    @Override
    boolean plotPinchouts() {
        return block.getWells().size() == 1;
    }

    @Override
    Collection<ChartLayout.Position> getBlockPositions(ChartProperties cp) {
        return List.of(new ChartLayout.Position(xpos, ypos));
    }

    @Override
    Well getSingleWell() {
        return block.getWells().size() == 1 ? block.getWell() : null;
    }

    /**@return the chart y of a value of the block's scale, or null if outside its range.*/
    Float getYPos(float scaleValue, ChartProperties cp) {
        if (block.getProp().getScale(scaleValue) == null) {
            return null;
        }
        return ypos + block.getHeaderHeight(cp) + block.getProp().scaleDepth(scaleValue);
    }

    /**@return the chart y of the top of a lithostratigraphic unit (its first
     * zone in the block's interpretation), or null if absent or outside the block.*/
    Float getYPos(LithostratUnit unit, ChartProperties cp) {
        Well well = block.getWell();
        WellInterp interp = block.getInterp();
        if (unit == null || interp == null) {
            return null;
        }
        for (IGDIntervalZone z : interp.getIGDList(IGDInterval.LITHO, unit.getSchID())) {
            if (z.getUppZone() == unit.getUnitID()) {
                try {
                    double md = well.getDepth(z.getTopSample(), cp.correctDepths, cp.correctCuttings);
                    ScaleConverter sc = block.getScaleConverter(well);
                    return sc.isWithinPlottableRange(md) ? ypos + block.getHeaderHeight(cp) + block.scaleMeasuredDepth(md, sc) : null;
                } catch (SQLException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
