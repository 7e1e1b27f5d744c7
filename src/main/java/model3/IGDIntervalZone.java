package model3;

import com.stratadata.model3.scheme.Boundary;

/**
 * A zone interval (table IGD_INTERVAL well_id, interp_id, igd_type, sch_id, top_sample_id, base_sample_id, upp_zone,
 * low_zone, upp_inf, low_inf, q_upp, q_low, top_bnd, base_bnd): the unit at its top (uppZone) and, for a range, at its
 * base (lowZone, 0 if none), with informal names and questionable flags.
 */
public class IGDIntervalZone extends IGDInterval {

    /** Which boundary of a unit a correlation line follows. */
    public enum BoundaryType {
        TOP, BASE
    }

    private final int igdType;
    private final int uppZone, lowZone;
    private final String uppInf, lowInf;
    private final boolean qUzone, qLzone;
    private final int topBnd, baseBnd;

    public IGDIntervalZone(int igdType, int schID, Sample topSample, Sample baseSample, int uppZone, int lowZone, String uppInf,
            String lowInf, boolean qUzone, boolean qLzone, int topBnd, int baseBnd) {
        super(schID, topSample, baseSample);
        this.igdType = igdType;
        this.uppZone = uppZone;
        this.lowZone = lowZone;
        this.uppInf = uppInf != null ? uppInf : "";
        this.lowInf = lowInf != null ? lowInf : "";
        this.qUzone = qUzone;
        this.qLzone = qLzone;
        this.topBnd = topBnd;
        this.baseBnd = baseBnd;
    }

    public int getIGDType() {
        return igdType;
    }

    public int getUppZone() {
        return uppZone;
    }

    public int getLowZone() {
        return lowZone;
    }

    /** Informal name of the upper unit ("" if none). */
    public String getUppInf() {
        return uppInf;
    }

    public String getLowInf() {
        return lowInf;
    }

    public boolean isQUzone() {
        return qUzone;
    }

    public boolean isQLzone() {
        return qLzone;
    }

    /** Boundary code at the top (see Boundary). */
    public int getTopBndInt() {
        return topBnd;
    }

    public int getBaseBndInt() {
        return baseBnd;
    }

    public static boolean isFaultBnd(int bnd) {
        return bnd == Boundary.FAULT.getDBint() || bnd == Boundary.QFAULT.getDBint();
    }

    public static boolean isUnconformableBnd(int bnd) {
        return bnd == Boundary.UNCONF.getDBint() || bnd == Boundary.QUNCONF.getDBint();
    }

    /** A gap in time at the boundary (unconformities). */
    public static boolean isDisconformableBnd(int bnd) {
        Boundary b = Boundary.getBnd(bnd);
        return b != null && b.isDisconformable();
    }

    public static boolean isQuestionableBnd(int bnd) {
        return bnd == Boundary.QCONF.getDBint() || bnd == Boundary.QUNCONF.getDBint() || bnd == Boundary.QFAULT.getDBint();
    }

    /** Number of hierarchy levels of the units of an IGD type (withAll: counting the "all levels" choice). */
    public static int getNHier(int igdType, boolean withAll) {
        int n = switch (igdType) {
            case CHRONO -> 5;
            case LITHO -> 3;
            default -> 2;
        };
        return withAll ? n + 1 : n;
    }

    /** The name of a hierarchy level of an IGD type, e.g. "Stage" (chrono level 4); "" if unknown. */
    public static String getHierName(int igdType, int hier) {
        String[] names = switch (igdType) {
            case CHRONO -> new String[] {"Era", "Period", "Epoch", "Stage", "Substage"};
            case LITHO -> new String[] {"Group", "Formation", "Member"};
            default -> new String[] {"Zone", "Subzone"};
        };
        return hier >= 1 && hier <= names.length ? names[hier - 1] : "";
    }
}
