package model3;

import com.stratadata.model3.wellinterp.DuplicateNodeException;
import com.stratadata.model3.wellinterp.LOCNode;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

    private final SBdb db;
    private final int wellID, interpID, ageCurveID;
    private final Color colour;
    private final float lineWidth;
    private final List<LOCNode> nodes = new ArrayList<>();

    public LOC(SBdb db, int wellID, int interpID, int ageCurveID, Color colour, float lineWidth) {
        this.db = db;
        this.wellID = wellID;
        this.interpID = interpID;
        this.ageCurveID = ageCurveID;
        this.colour = colour;
        this.lineWidth = lineWidth;
    }

    public int getWellID() {
        return wellID;
    }

    public int getInterpID() {
        return interpID;
    }

    public int getAgeCurveID() {
        return ageCurveID;
    }

    /** Adds a node in depth order; at most two nodes (a disconformity) may share a depth. */
    public LOCNode addNode(double depth, double age, int bnd) throws DuplicateNodeException {
        int i = 0;
        int same = 0;
        while (i < nodes.size() && nodes.get(i).getDepth() <= depth) {
            if (nodes.get(i).getDepth() == depth) {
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

    /** The greatest age reached above depth (null: the whole curve). */
    public double getMaxAge(Double depth) {
        if (depth == null) {
            return getMaxAge();
        }
        // TODO fill: max of getAge over the nodes above depth and getAge(depth, false)
        return getMaxAge();
    }

    /**
     * The age at depth, linear between nodes and extrapolated along the end segments; at a disconformity depth, top gives the
     * age above the gap, else the age below.
     */
    public double getAge(double depth, boolean top) {
        // TODO fill: as documented
        return 0;
    }

    /** The depth at age, searched between minDepth and maxDepth (null: no limit); first: the shallowest match, else the deepest. */
    public double getDepth(double age, Double minDepth, Double maxDepth, boolean first) {
        // TODO fill: inverse of getAge over the segments within the limits
        return 0;
    }

    /** Sedimentation rate (m/Ma) of the segment holding depth; 0 where the age does not change. */
    public float getSedimentationRate(float depth) {
        // TODO fill: depth difference / age difference of the segment
        return 0;
    }

    /**
     * The sedimentation rate of the segment below node as text, e.g. "12.5 m/Ma": depth in the units ('M'/'F'), time in
     * the age format (a ChartProperties.AgeFormat, typed Object so that the model does not depend on the chart module:
     * its name KA means per ka, else per Ma). "" at the last node or a disconformity.
     */
    public String getRateString(LOCNode node, char units, Object ageFormat, Well well) {
        // TODO fill: as documented (DepthUtils.convFromM for the depth difference)
        return "";
    }

    /** The depth intervals {top, base} over which age decreases downwards (overturned sections); null if none. */
    public double[][] getReversals() {
        // TODO fill: runs of segments with decreasing age
        return null;
    }

    /** The disconformities: consecutive nodes at the same depth (or with a disconformable boundary code). */
    public Disconformity[] getDisconformities() {
        // TODO fill: as documented; normal = lower age > upper age
        return new Disconformity[0];
    }
}
