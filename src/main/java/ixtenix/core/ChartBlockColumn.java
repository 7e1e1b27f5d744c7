package ixtenix.core;

import java.util.Collection;
import java.util.List;

import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;

import model3.LithostratUnit;
import model3.Well;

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

    /**@return the chart y of the top of a lithostratigraphic unit in the block, or null.*/
    Float getYPos(LithostratUnit unit, ChartProperties cp) {
        // TODO fill: the top of the unit's zone in the block's interpretation
        // (IGDIntervalZone of the unit's scheme), scaled as getYPos(float)
        return null;
    }
}
