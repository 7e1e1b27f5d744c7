package model3;

import java.util.ArrayList;
import java.util.List;

/** The time/depth relation of a well: points (MD, TWT) ordered by depth (table TWT well_id, md, twt). */
public class TWTList {

    private final List<TWTDepth> points;

    public TWTList(List<TWTDepth> points) {
        this.points = points;
    }

    public double getTopDD() {
        return points.isEmpty() ? 0 : points.get(0).getDepth();
    }

    public double getBaseDD() {
        return points.isEmpty() ? 0 : points.get(points.size() - 1).getDepth();
    }

    /** The TWT at measured depth md (linear between points, extrapolated along the end segments; one point: that time). */
    public TWTDepth getTWT(float md) {
        int n = points.size(), i = 1;
        if (n < 2) {
            return new TWTDepth(md, n == 0 ? 0 : points.get(0).getTWT());
        }
        while (i < n - 1 && points.get(i).getDepth() < md) {
            i++;
        }
        TWTDepth a = points.get(i - 1), b = points.get(i);
        return new TWTDepth(md, TVDList.interpolate(md, a.getDepth(), a.getTWT(), b.getDepth(), b.getTWT()));
    }

    /** The measured depths, top down, at which the time is twt (several if time is not monotonic); empty if outside the list. */
    public TWTDepth[] getDepths(float twt) {
        List<TWTDepth> l = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            TWTDepth a = points.get(i - 1), b = points.get(i);
            if (Math.min(a.getTWT(), b.getTWT()) <= twt && twt <= Math.max(a.getTWT(), b.getTWT())) {
                double md = TVDList.interpolate(twt, a.getTWT(), a.getDepth(), b.getTWT(), b.getDepth());
                if (l.isEmpty() || l.get(l.size() - 1).getDepth() != md) { // a time at a shared point counts once
                    l.add(new TWTDepth(md, twt));
                }
            }
        }
        return l.toArray(new TWTDepth[0]);
    }
}
