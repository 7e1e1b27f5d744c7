package ixtenix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ixtenix.block.ChartBlockBase;
import ixtenix.block.MapBlock;

import model3.Well;

/**A layout column of consecutive map blocks, stacked from the column top
 * (or at preferred positions beside a well block).*/
class MapColumn extends BlockColumn {

    static final float GAP = 5;

    final List<MapBlock> mapBlocks = new ArrayList<>();
    /**Offsets of the maps from the column top; null until set.*/
    private float[] offsets;

    MapColumn(MapBlock block) {
        mapBlocks.add(block);
    }

    void add(MapBlock block) {
        mapBlocks.add(block);
        offsets = null;
    }

    private float[] offsets(ChartProperties cp) {
        if (offsets == null) {
            offsets = new float[mapBlocks.size()];
            float y = 0;
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = y;
                y += mapBlocks.get(i).getTotalHeight(cp, Chart.Mode.NORMAL) + GAP;
            }
        }
        return offsets;
    }

    /**Places each map at its preferred chart y (null: just below the one
     * above), without overlap, and keeps the last above maxY where it can.*/
    void setBlockPositions(Float[] preferred, float maxY, ChartProperties cp) {
        offsets = new float[mapBlocks.size()];
        float bottom = ypos;
        for (int i = 0; i < offsets.length; i++) {
            float h = mapBlocks.get(i).getTotalHeight(cp, Chart.Mode.NORMAL);
            float y = preferred[i] != null ? Math.max(preferred[i] - h / 2, bottom) : bottom;
            if (y + h > maxY) {
                y = Math.max(bottom, maxY - h);
            }
            offsets[i] = y - ypos;
            bottom = y + h + GAP;
        }
    }

    @Override
    float getWidth(ChartProperties cp) {
        return (float) mapBlocks.stream().mapToDouble(b -> b.getWidth(cp)).max().orElse(0);
    }

    @Override
    float getTotalHeight(ChartProperties cp) {
        float[] o = offsets(cp);
        int last = o.length - 1;
        return o[last] + mapBlocks.get(last).getTotalHeight(cp, Chart.Mode.NORMAL);
    }

    @Override
    List<ChartBlockBase> getBlocks() {
        return new ArrayList<>(mapBlocks);
    }

    @Override
    boolean plotPinchouts() {
        return false;
    }

    @Override
    Collection<ChartLayout.Position> getBlockPositions(ChartProperties cp) {
        float[] o = offsets(cp);
        List<ChartLayout.Position> list = new ArrayList<>();
        for (float off : o) {
            list.add(new ChartLayout.Position(xpos, ypos + off));
        }
        return list;
    }

    @Override
    Well getSingleWell() {
        return null;
    }
}
