package model3;

import java.util.List;

/** The TVD survey of a well: points (MD, TVD) ordered by measured depth (table TVD well_id, md, tvd). */
public class TVDList {

    private final List<TVDepth> points;

    public TVDList(List<TVDepth> points) {
        this.points = points;
    }

    public List<TVDepth> getPoints() {
        return points;
    }

    /** Deepest measured depth of the survey. */
    public double getBaseDD() {
        return points.isEmpty() ? 0 : points.get(points.size() - 1).getDDepth();
    }

    /** The TVD at measured depth md: linear between points, extrapolated along the first/last segment outside them. */
    public TVDepth getTVDwithExtrapolation(float md) {
        int n = points.size();
        if (n == 0) {
            return new TVDepth(md, (double) md);
        }
        if (n == 1) {
            TVDepth p = points.get(0);
            return new TVDepth(md, p.getTVDepth() + md - p.getDDepth());
        }
        int i = 1;
        while (i < n - 1 && points.get(i).getDDepth() < md) {
            i++;
        }
        TVDepth a = points.get(i - 1), b = points.get(i);
        double f = b.getDDepth() == a.getDDepth() ? 0 : (md - a.getDDepth()) / (b.getDDepth() - a.getDDepth());
        return new TVDepth(md, a.getTVDepth() + f * (b.getTVDepth() - a.getTVDepth()));
    }

    /**
     * The measured depth at true vertical depth tvd (extrapolated outside the survey); where the well goes back up and tvd is
     * reached more than once, the first (shallowest MD, first true) or last occurrence.
     */
    public TVDepth getDepthWithExtrapolation(float tvd, boolean first) {
        // TODO fill: walk the segments, collect the MDs where tvd is crossed (linear), pick first/last; extrapolate beyond the ends
        return new TVDepth(tvd, (double) tvd);
    }

    /** As getDepthWithExtrapolation but only among measured depths between minMD and maxMD; null if none. */
    public TVDepth getDepth(float tvd, boolean first, double minMD, double maxMD) {
        // TODO fill: as getDepthWithExtrapolation restricted to [minMD, maxMD], no extrapolation
        return null;
    }

    /** The MD intervals {top, base} over which TVD decreases (the well goes back up); null if none. */
    public double[][] getReversals() {
        // TODO fill: scan consecutive points, merge runs where tvd decreases into {startMD, endMD}
        return null;
    }
}
