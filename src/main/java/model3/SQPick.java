package model3;

/** A surface picked at a sample in a well interpretation (table SQPICK well_id, interp_id, surface_id, sample_id, bnd, observed). */
public class SQPick {

    private final Surface surface;
    private final Sample sample;
    private final int bnd;
    private final boolean observed;

    public SQPick(Surface surface, Sample sample, int bnd, boolean observed) {
        this.surface = surface;
        this.sample = sample;
        this.bnd = bnd;
        this.observed = observed;
    }

    public Surface getSurface() {
        return surface;
    }

    public Surface.SurfaceType getSurfaceType() {
        return surface.getType();
    }

    public Sample getSample() {
        return sample;
    }

    /** Boundary code (see Boundary). */
    public int getBndInt() {
        return bnd;
    }

    /** Observed in the well (true) or inferred. */
    public boolean isObserved() {
        return observed;
    }

    /** E.g. "SB1" or "SB1 (inferred)". */
    @Override
    public String toString() {
        return surface.getName() + (observed ? "" : " (inferred)");
    }
}
