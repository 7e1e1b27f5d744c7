package model3;

import com.stratadata.model3.wellinterp.DuplicateNodeException;
import com.stratadata.model3.wellinterp.LOCNode;
import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import util.SB;

/**
 * The age model (line of correlation) of a well interpretation: nodes (depth, age, boundary) ordered by depth (tables LOC
 * well_id, interp_id, agecurve_id, colour, line_width and LOC_NODE well_id, interp_id, depth, age, bnd). Two nodes may
 * share a depth at a disconformity (the upper and lower ages of the gap).
 */
public class LOC {

    /** A gap in the age model: ages {above, below} at a depth, normal (age increases downwards) or not, boundary code. */
    public static class Disconformity {
        private final double[] ages;
        private final double depth;
        private final boolean normal;
        private final int bnd;

        public Disconformity(double[] ages, double depth, boolean normal, int bnd) {
            this.ages = ages;
            this.depth = depth;
            this.normal = normal;
            this.bnd = bnd;
        }

        public double[] getAges() {
            return ages;
        }

        public double getDepth() {
            return depth;
        }

        public boolean getNormal() {
            return normal;
        }

        public int getBnd() {
            return bnd;
        }
    }

    /** Depths closer than this (metres) are the same depth. */
    static final double EPS = 0.001;

    private final int wellID, interpID, ageCurveID;
    private final Color colour;
    private final float lineWidth;
    private final List<LOCNode> nodes = new ArrayList<>();

    public LOC(SBdb db, int wellID, int interpID, int ageCurveID, Color colour, float lineWidth) {
        this.wellID = wellID;
        this.interpID = interpID;
        this.ageCurveID = ageCurveID;
        this.colour = colour;
        this.lineWidth = lineWidth;
    }

    public int getAgeCurveID() {
        return ageCurveID;
    }

    /** Adds a node in depth order; at most two nodes (a disconformity) may share a depth. */
    public LOCNode addNode(double depth, double age, int bnd) throws DuplicateNodeException {
        int i = 0;
        int same = 0;
        while (i < nodes.size() && nodes.get(i).getDepth() < depth + EPS) {
            if (Math.abs(nodes.get(i).getDepth() - depth) < EPS) {
                same++;
            }
            i++;
        }
        if (same > 1) {
            throw new DuplicateNodeException(depth);
        }
        LOCNode n = new LOCNode(depth, age, bnd);
        nodes.add(i, n);
        return n;
    }

    public List<LOCNode> getNodes() {
        return nodes;
    }

    public Iterator<LOCNode> getNodeIterator() {
        return nodes.iterator();
    }

    public Color getColour() {
        return colour;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public double getMinDepth() {
        return nodes.isEmpty() ? 0 : nodes.get(0).getDepth();
    }

    public double getMaxDepth() {
        return nodes.isEmpty() ? 0 : nodes.get(nodes.size() - 1).getDepth();
    }

    public double getMinAge() {
        return nodes.stream().mapToDouble(LOCNode::getAge).min().orElse(0);
    }

    public double getMaxAge() {
        return nodes.stream().mapToDouble(LOCNode::getAge).max().orElse(0);
    }

    /** A copy (same ids and nodes) for the data model db. */
    LOC copy(SBdb db) {
        LOC c = new LOC(db, wellID, interpID, ageCurveID, colour, lineWidth);
        nodes.forEach(n -> c.nodes.add(new LOCNode(n.getDepth(), n.getAge(), n.getBnd())));
        return c;
    }

    /** Puts the nodes back in depth order after a node moved (stable: nodes at one depth keep their order). */
    void sortNodes() {
        nodes.sort(null);
    }

    /** The greatest age reached above depth (null: the whole curve). */
    public double getMaxAge(Double depth) {
        if (depth == null) {
            return getMaxAge();
        }
        double max = getAge(depth, false);
        for (LOCNode n : nodes) {
            if (n.getDepth() < depth) {
                max = Math.max(max, n.getAge());
            }
        }
        return max;
    }

    /** The segment (two nodes at different depths) holding depth, the end segments outside; null if there is none. */
    private LOCNode[] segment(double depth) {
        LOCNode[] seg = null;
        for (int i = 1; i < nodes.size(); i++) {
            LOCNode a = nodes.get(i - 1), b = nodes.get(i);
            if (b.getDepth() > a.getDepth()) {
                seg = new LOCNode[] {a, b};
                if (depth < b.getDepth()) {
                    break;
                }
            }
        }
        return seg;
    }

    /**
     * The age at depth, linear between nodes and extrapolated along the end segments; at a disconformity (two nodes at the
     * depth) minPreferred gives the smaller of its two ages, else the greater.
     */
    public double getAge(double depth, boolean minPreferred) {
        double min = Double.NaN, max = Double.NaN;
        for (LOCNode n : nodes) {
            if (Math.abs(n.getDepth() - depth) < EPS) {
                min = Double.isNaN(min) ? n.getAge() : Math.min(min, n.getAge());
                max = Double.isNaN(max) ? n.getAge() : Math.max(max, n.getAge());
            }
        }
        if (!Double.isNaN(min)) {
            return minPreferred ? min : max;
        }
        LOCNode[] s = segment(depth);
        if (s == null) {
            return nodes.isEmpty() ? 0 : nodes.get(0).getAge();
        }
        return s[0].getAge() + (depth - s[0].getDepth()) * (s[1].getAge() - s[0].getAge()) / (s[1].getDepth() - s[0].getDepth());
    }

    /**
     * The depth at age, searched between minDepth and maxDepth (null: no limit) within the curve; first: the shallowest match,
     * else the deepest. An age inside a disconformity's gap lies at its depth. -1 if the curve does not reach the age.
     */
    public double getDepth(double age, Double minDepth, Double maxDepth, boolean first) {
        double found = -1;
        for (int i = 1; i < nodes.size(); i++) {
            LOCNode a = nodes.get(i - 1), b = nodes.get(i);
            if (age < Math.min(a.getAge(), b.getAge()) || age > Math.max(a.getAge(), b.getAge())) {
                continue;
            }
            double d = a.getAge() == b.getAge() ? a.getDepth()
                    : a.getDepth() + (age - a.getAge()) * (b.getDepth() - a.getDepth()) / (b.getAge() - a.getAge());
            if ((minDepth == null || d >= minDepth - EPS) && (maxDepth == null || d <= maxDepth + EPS)) {
                if (first) {
                    return d;
                }
                found = d;
            }
        }
        return found;
    }

    /** Sedimentation rate (m/Ma) of the segment holding depth (negative where age decreases downwards); 0 where the age does not change. */
    public float getSedimentationRate(float depth) {
        LOCNode[] s = segment(depth);
        return s == null || s[1].getAge() == s[0].getAge() ? 0
                : (float) ((s[1].getDepth() - s[0].getDepth()) / (s[1].getAge() - s[0].getAge()));
    }

    /**
     * The sedimentation rate of the segment below node as text, e.g. "12.50 m/Ma": depth in the units ('M'/'F'), time in
     * the age format (a ChartProperties.AgeFormat, typed Object so that the model does not depend on the chart module:
     * its name KA means per ka, else per Ma). "" at the last node, a disconformity or where the age does not change.
     */
    public String getRateString(LOCNode node, char units, Object ageFormat, Well well) {
        int i = nodes.indexOf(node);
        if (i < 0 || i == nodes.size() - 1) {
            return "";
        }
        LOCNode b = nodes.get(i + 1);
        boolean ka = "KA".equals(String.valueOf(ageFormat));
        double time = Math.abs(b.getAge() - node.getAge()) * (ka ? 1000 : 1);
        if (b.getDepth() - node.getDepth() < EPS || time == 0) {
            return "";
        }
        DepthUnits u = DepthUnits.getUnits(units);
        return SB.floatString(DepthUtils.convFromM(b.getDepth() - node.getDepth(), u) / time, 2) + " " + u.getAbr() + "/" + (ka ? "ka" : "Ma");
    }

    /** The depth intervals {top, base} over which age decreases downwards (overturned sections); null if none. */
    public double[][] getReversals() {
        List<double[]> l = new ArrayList<>();
        for (int i = 1; i < nodes.size(); i++) {
            LOCNode a = nodes.get(i - 1), b = nodes.get(i);
            if (b.getDepth() > a.getDepth() && b.getAge() < a.getAge()) {
                double[] last = l.isEmpty() ? null : l.get(l.size() - 1);
                if (last != null && Math.abs(last[1] - a.getDepth()) < EPS) {
                    last[1] = b.getDepth();
                } else {
                    l.add(new double[] {a.getDepth(), b.getDepth()});
                }
            }
        }
        return l.isEmpty() ? null : l.toArray(new double[0][]);
    }

    /**
     * The disconformities: two consecutive nodes at one depth (the upper one carries the boundary code, e.g. UNCONF), with
     * ages {smaller, greater}; normal when the lower node is older. Null if none.
     */
    public Disconformity[] getDisconformities() {
        List<Disconformity> l = new ArrayList<>();
        for (int i = 1; i < nodes.size(); i++) {
            LOCNode a = nodes.get(i - 1), b = nodes.get(i);
            if (b.getDepth() - a.getDepth() < EPS) {
                l.add(new Disconformity(new double[] {Math.min(a.getAge(), b.getAge()), Math.max(a.getAge(), b.getAge())}, a.getDepth(),
                        b.getAge() > a.getAge(), a.getBnd()));
            }
        }
        return l.isEmpty() ? null : l.toArray(new Disconformity[0]);
    }
}
