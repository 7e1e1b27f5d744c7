package com.stratadata.model3.wellinterp;

/** One node of a depth/age curve (table LOC_NODE): depth in metres, age in Ma, boundary code (see Boundary) at the node. */
public class LOCNode implements Comparable<LOCNode> {

    private double depth;
    private double age;
    private int bnd;

    public LOCNode(double depth, double age, int bnd) {
        this.depth = depth;
        this.age = age;
        this.bnd = bnd;
    }

    public double getDepth() {
        return depth;
    }

    public double getAge() {
        return age;
    }

    public int getBnd() {
        return bnd;
    }

    /** Moves the node (used by WellInterp.updateLOCNode and its undo). */
    public void set(double depth, double age, int bnd) {
        this.depth = depth;
        this.age = age;
        this.bnd = bnd;
    }

    /** Nodes are ordered by depth. */
    @Override
    public int compareTo(LOCNode o) {
        return Double.compare(depth, o.depth);
    }
}
