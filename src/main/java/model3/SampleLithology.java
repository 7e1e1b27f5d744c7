package model3;

import java.util.List;
import java.util.stream.Collectors;

/** The lithology of a sample: lithologies with percentages (table SAMPLE_LITH sample_id, lith_id, pct). */
public class SampleLithology {

    private final List<SampleLithologyUnit> units;

    public SampleLithology(List<SampleLithologyUnit> units) {
        this.units = units;
    }

    public List<SampleLithologyUnit> getLithology() {
        return units;
    }

    /** E.g. "Shale 50%, Anhydrite 50%". */
    @Override
    public String toString() {
        return units.stream().map(SampleLithologyUnit::toString).collect(Collectors.joining(", "));
    }
}
