/*
 * Sorts a list of wells in place by one of the WellGeoSort keys, building one Comparator per key
 * and passing it to List.sort; a null or NONE key leaves the list unchanged.
 */
package model3;

import com.stratadata.model3.well.WellGeoSort;
import java.util.Comparator;
import java.util.List;

/** Operations over lists of wells. */
public final class WellManager {

    private WellManager() {
    }

    /** Sorts the wells in place: by name, or by latitude/longitude (wells without a location last). */
    public static void sortWells(List<Well> wells, WellGeoSort sort) {
        if (sort == null || sort == WellGeoSort.NONE) {
            return;
        }
        Comparator<Well> c = switch (sort) {
            // Names are compared ignoring case, so "alpha" and "Alpha" tie and keep their existing
            // relative order, because List.sort is stable.
            case NAME -> Comparator.comparing(Well::getWellName, String.CASE_INSENSITIVE_ORDER);
            // Latitude descending, north first; nullsLast wraps the reversed order, so wells
            // without a latitude still go last: latitudes 10, null, 50 sort to 50, 10, null.
            case NORTH_SOUTH -> Comparator.comparing((Well w) -> w.getHeader().getLat_dec(), Comparator.nullsLast(Comparator.reverseOrder()));
            case SOUTH_NORTH -> Comparator.comparing((Well w) -> w.getHeader().getLat_dec(), Comparator.nullsLast(Comparator.naturalOrder()));
            case WEST_EAST -> Comparator.comparing((Well w) -> w.getHeader().getLong_dec(), Comparator.nullsLast(Comparator.naturalOrder()));
            case EAST_WEST -> Comparator.comparing((Well w) -> w.getHeader().getLong_dec(), Comparator.nullsLast(Comparator.reverseOrder()));
            default -> null;
        };
        wells.sort(c);
    }
}
