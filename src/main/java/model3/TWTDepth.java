package model3;

/** A measured depth (metres) and its two-way time (milliseconds). */
public class TWTDepth {

    private final double depth;
    private final double twt;

    public TWTDepth(double depth, double twt) {
        this.depth = depth;
        this.twt = twt;
    }

    public double getDepth() {
        return depth;
    }

    public double getTWT() {
        return twt;
    }
}
