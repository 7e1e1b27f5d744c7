package model3;

import java.util.List;

/** The time/depth relation of a well: points (MD, TWT) ordered by depth (table TWT well_id, md, twt). */
public class TWTList {

    private final List<TWTDepth> points;

    public TWTList(List<TWTDepth> points) {
        this.points = points;
    }

    public List<TWTDepth> getPoints() {
        return points;
    }

    public double getTopDD() {
        return points.isEmpty() ? 0 : points.get(0).getDepth();
    }

    public double getBaseDD() {
        return points.isEmpty() ? 0 : points.get(points.size() - 1).getDepth();
    }

    /** The TWT at measured depth md (linear between points, extrapolated along the end segments). */
    public TWTDepth getTWT(float md) {
        // TODO fill: linear interpolation/extrapolation of twt over depth
        return new TWTDepth(md, 0);
    }

    /** The measured depths at which the time is twt (several if time is not monotonic); empty if outside the list. */
    public TWTDepth[] getDepths(float twt) {
        // TODO fill: every segment whose twt range contains twt gives one interpolated depth
        return new TWTDepth[0];
    }
}
