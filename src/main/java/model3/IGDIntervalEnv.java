package model3;

/**
 * An environment interval (table IGD_ENV well_id, interp_id, sch_id, top_sample_id, base_sample_id, up, lp, ud, ld, qual):
 * upper/lower proximal and distal classes (1..n of the environment scheme) and a qualifier class (0 none).
 */
public class IGDIntervalEnv extends IGDInterval {

    private final int up, lp, ud, ld, qual;

    public IGDIntervalEnv(int schID, Sample topSample, Sample baseSample, int up, int lp, int ud, int ld, int qual) {
        super(schID, topSample, baseSample);
        this.up = up;
        this.lp = lp;
        this.ud = ud;
        this.ld = ld;
        this.qual = qual;
    }

    public int getUp() {
        return up;
    }

    public int getLp() {
        return lp;
    }

    public int getUd() {
        return ud;
    }

    public int getLd() {
        return ld;
    }

    public int getQual() {
        return qual;
    }
}
