package ixtenix.core;

import java.util.Collection;
import java.util.List;

import ixtenix.block.ChartBlockBase;

import model3.Well;

/**A column of the chart layout: one chart block, or consecutive map blocks
 * stacked. xpos and ypos (mm) are set by Chart.doLayout.*/
abstract class BlockColumn {

    float xpos;
    float ypos;

    abstract float getWidth(ChartProperties cp);

    abstract float getTotalHeight(ChartProperties cp);

    abstract List<ChartBlockBase> getBlocks();

    /**@return true if background intervals may pinch out against this column.*/
    abstract boolean plotPinchouts();

    /**@return the top left corner of each block, in getBlocks order.*/
    abstract Collection<ChartLayout.Position> getBlockPositions(ChartProperties cp);

    /**@return the well if the column shows exactly one, else null.*/
    abstract Well getSingleWell();
}
