package model3;

/** A comment on a depth interval of an interpretation, for one IGD type (table INTCOM well_id, interp_id, igd_type, top, base, comments). */
public class Intcom {

    private final int igdType;
    private final double topDepth;
    private final double baseDepth;
    private final String comments;

    public Intcom(int igdType, double topDepth, double baseDepth, String comments) {
        this.igdType = igdType;
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
        this.comments = comments;
    }

    public int getIGDType() {
        return igdType;
    }

    public double getTopDepth() {
        return topDepth;
    }

    public double getBaseDepth() {
        return baseDepth;
    }

    public String getComments() {
        return comments;
    }

    /** Builds an Intcom (also used unbuilt for template previews: iterate builders and call build()). */
    public static class Builder {
        private final int igdType;
        private final double topDepth;
        private double baseDepth;
        private String comments = "";

        public Builder(SBdb db, int igdType, double topDepth) {
            this.igdType = igdType;
            this.topDepth = topDepth;
            this.baseDepth = topDepth;
        }

        public Builder baseDepth(double baseDepth) {
            this.baseDepth = baseDepth;
            return this;
        }

        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }

        public Intcom build() {
            return new Intcom(igdType, topDepth, baseDepth, comments);
        }
    }
}
