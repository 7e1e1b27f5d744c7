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

    /**Places each map centred at its preferred chart y (null: just below the
     * one above), without overlap, pulled up where needed to end above maxY,
     * and never above the column top.*/
    void setBlockPositions(Float[] preferred, float maxY, ChartProperties cp) {
        int n = mapBlocks.size();
        float[] y = new float[n];
        float[] h = new float[n];
        float bottom = ypos;
        for (int i = 0; i < n; i++) {
            h[i] = mapBlocks.get(i).getTotalHeight(cp, Chart.Mode.NORMAL);
            y[i] = preferred[i] != null ? Math.max(preferred[i] - h[i] / 2, bottom) : bottom;
            bottom = y[i] + h[i] + GAP;
        }
        float limit = maxY;
        for (int i = n - 1; i >= 0; i--) {
            y[i] = Math.min(y[i], limit - h[i]);
            limit = y[i] - GAP;
        }
        offsets = new float[n];
        bottom = ypos;
        for (int i = 0; i < n; i++) {
            y[i] = Math.max(y[i], bottom);
            offsets[i] = y[i] - ypos;
            bottom = y[i] + h[i] + GAP;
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
