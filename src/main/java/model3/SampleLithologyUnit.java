/*
 * Pairs one lithology with its whole-number percentage share of a sample; the percentage is stored
 * without any range check.
 */
package model3;

/** One lithology of a sample with its percentage. */
public class SampleLithologyUnit {

    private final Lithology lithology;
    private final int pct;

    public SampleLithologyUnit(Lithology lithology, int pct) {
        this.lithology = lithology;
        this.pct = pct;
    }

    public Lithology getLithology() {
        return lithology;
    }

    public int getPct() {
        return pct;
    }

    @Override
    public String toString() {
        // A null lithology shows as "?", e.g. "? 30%".
        return (lithology != null ? lithology.getDescr() : "?") + " " + pct + "%";
    }
}
