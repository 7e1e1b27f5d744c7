package ixtenix.core;

import java.util.Comparator;
import java.util.List;

import ixtenix.block.ChartBlockBase;

import model3.Well;

/**Orders in which the blocks of a chart can be arranged by their well:
 * name, north to south, west to east. Blocks without a single well go last.*/
public enum WellBlockOrder {

    NAME, NORTH_SOUTH, WEST_EAST;

    public static void sortList(List<ChartBlockBase> blocks, WellBlockOrder order) {
        Comparator<Well> byWell = switch (order) {
            case NAME -> Comparator.comparing(Well::getWellName, String.CASE_INSENSITIVE_ORDER);
            case NORTH_SOUTH -> Comparator.comparingDouble(w -> -coord(w, true));
            case WEST_EAST -> Comparator.comparingDouble(w -> coord(w, false));
        };
        blocks.sort(Comparator.comparing(WellBlockOrder::singleWell, Comparator.nullsLast(byWell)));
    }

    private static Well singleWell(ChartBlockBase b) {
        return b.getWells().size() == 1 ? b.getWell() : null;
    }

    private static double coord(Well w, boolean lat) {
        Number n = lat ? w.getHeader().getLat_dec() : w.getHeader().getLong_dec();
        return n != null ? n.doubleValue() : (lat ? -Double.MAX_VALUE : Double.MAX_VALUE);
    }
}
