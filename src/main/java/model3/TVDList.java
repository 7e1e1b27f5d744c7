package model3;

import java.util.ArrayList;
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
        if (n < 2) { // no survey: TVD = MD; one point: the offset of that point
            return new TVDepth(md, n == 0 ? md : points.get(0).getTVDepth() + md - points.get(0).getDDepth());
        }
        int i = 1;
        while (i < n - 1 && points.get(i).getDDepth() < md) {
            i++;
        }
        TVDepth a = points.get(i - 1), b = points.get(i);
        return new TVDepth(md, interpolate(md, a.getDDepth(), a.getTVDepth(), b.getDDepth(), b.getTVDepth()));
    }

    /** The y of x on the line through (x0, y0) and (x1, y1); y0 if the points share x. */
    static double interpolate(double x, double x0, double y0, double x1, double y1) {
        return x1 == x0 ? y0 : y0 + (x - x0) * (y1 - y0) / (x1 - x0);
    }

    /**
     * The measured depth at true vertical depth tvd (extrapolated outside the survey); where the well goes back up and tvd is
     * reached more than once, the first (shallowest MD, first true) or last occurrence. Null if tvd is never reached.
     */
    public TVDepth getDepthWithExtrapolation(float tvd, boolean first) {
        return pick(tvd, first, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /** As getDepthWithExtrapolation but only among measured depths between minMD and maxMD; null if none. */
    public TVDepth getDepth(float tvd, boolean first, double minMD, double maxMD) {
        return pick(tvd, first, minMD, maxMD);
    }

    private TVDepth pick(double tvd, boolean first, double minMD, double maxMD) {
        int n = points.size();
        if (n < 2) {
            double md = n == 0 ? tvd : tvd - points.get(0).getTVDepth() + points.get(0).getDDepth();
            return md >= minMD && md <= maxMD ? new TVDepth(md, tvd) : null;
        }
        Double found = null;
        for (int i = 1; i < n; i++) {
            TVDepth a = points.get(i - 1), b = points.get(i);
            double t0 = a.getTVDepth(), t1 = b.getTVDepth();
            if (t0 == t1 && tvd != t0) {
                continue;
            }
            double md = interpolate(tvd, t0, a.getDDepth(), t1, b.getDDepth());
            // inside the segment, or beyond the survey along the first/last segment
            boolean on = (md >= a.getDDepth() || i == 1) && (md <= b.getDDepth() || i == n - 1);
            if (on && md >= minMD && md <= maxMD && (found == null || (first ? md < found : md > found))) {
                found = md;
            }
        }
        return found == null ? null : new TVDepth(found, tvd);
    }

    /** The MD intervals {top, base} over which TVD decreases (the well goes back up); null if none. */
    public double[][] getReversals() {
        List<double[]> l = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            TVDepth a = points.get(i - 1), b = points.get(i);
            if (b.getTVDepth() < a.getTVDepth()) {
                double[] last = l.isEmpty() ? null : l.get(l.size() - 1);
                if (last != null && last[1] == a.getDDepth()) {
                    last[1] = b.getDDepth();
                } else {
                    l.add(new double[]{a.getDDepth(), b.getDDepth()});
                }
            }
        }
        return l.isEmpty() ? null : l.toArray(new double[0][]);
    }
}
