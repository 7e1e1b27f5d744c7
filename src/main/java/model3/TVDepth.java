package model3;

/** A measured (drilled) depth and its true vertical depth, in metres (tvd null: unknown). */
public class TVDepth {

    private final double dDepth;
    private final Double tvDepth;

    public TVDepth(double dDepth, Double tvDepth) {
        this.dDepth = dDepth;
        this.tvDepth = tvDepth;
    }

    public double getDDepth() {
        return dDepth;
    }

    public Double getTVDepth() {
        return tvDepth;
    }
}
