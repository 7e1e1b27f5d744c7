/*
 * Holds one interval of the interpreted lithology log. Its depths come from LithBase; the
 * lithology list, qualifier text, grain size class and Dunham class are stored as given and
 * returned unchanged.
 */
package model3;

import java.util.List;

/** A lithology interval: lithologies with percentages, qualifiers, grain size and Dunham class. */
public class LithInterval extends LithBase {

    private final List<SampleLithologyUnit> lithology;
    private final String qualifiers;
    private final int grainSize;
    private final String dunham;

    /**
     * The list is held by reference, not copied, so later changes the caller makes to it show
     * through getLithology.
     */
    public LithInterval(double top, double base, List<SampleLithologyUnit> lithology, String qualifiers, int grainSize, String dunham) {
        super(top, base);
        this.lithology = lithology;
        this.qualifiers = qualifiers;
        this.grainSize = grainSize;
        this.dunham = dunham;
    }

    public List<SampleLithologyUnit> getLithology() {
        return lithology;
    }

    public String getQualifiers() {
        return qualifiers;
    }

    /** Grain size class (0 = none). */
    public int getGrainSize() {
        return grainSize;
    }

    public String getDunham() {
        return dunham;
    }
}
