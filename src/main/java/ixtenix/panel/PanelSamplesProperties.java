/*
 * Holds the settings of a samples column. Indices 0 to 4 are five style options. Each sample type
 * then gets a boolean property at PROP_TYPES plus its ordinal, and those properties are backed by
 * the EnumSet sampleTypes. The positional properties string stores the style options first, then
 * the enabled type names joined by commas as field 5. PanelSamples reads these fields, and calls
 * useSampleType to decide which samples it keeps.
 */
package ixtenix.panel;

import com.stratadata.model3.well.sample.SampleType;

import java.util.EnumSet;
import java.util.Set;

/**Settings of a samples column. Properties 5 + SampleType.ordinal() tell whether samples of the type are shown.*/
public class PanelSamplesProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Column width", "Sample type symbols", "Depth ranges", "Depths",
        "Move labels apart"};
    /**
     * This is both the number of style properties and the index of the first per-type property.
     */
    static final int PROP_TYPES = 5;

    float width = 12;
    boolean drawSymbols = true;
    boolean drawRange = false;
    boolean showDepths = true;
    boolean moveSamplePositions = true;
    /**
     * By default every type is shown. That holds until field 5 of a properties string replaces the
     * set.
     */
    Set<SampleType> sampleTypes = EnumSet.allOf(SampleType.class);

    PanelSamplesProperties() {
        this(null);
    }

    /**@param props positional string; the sample types are written as a list of names "CU,SC"*/
    PanelSamplesProperties(String props) {
        super(PanelType.SAMPLES);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> drawSymbols = bool(s[i]);
                case 2 -> drawRange = bool(s[i]);
                case 3 -> showDepths = bool(s[i]);
                case 4 -> moveSamplePositions = bool(s[i]);
                case 5 -> {
                    // Once field 5 is present, the set starts empty and only names for which
                    // getType returns a type are added. A name that gives null is skipped.
                    sampleTypes = EnumSet.noneOf(SampleType.class);
                    for (String t : s[i].split(",")) {
                        if (SampleType.getType(t) != null) {
                            sampleTypes.add(SampleType.getType(t));
                        }
                    }
                }
            }
        }
    }

    boolean useSampleType(SampleType type) {
        // A sample with no type is always accepted, whatever the set holds.
        return type == null || sampleTypes.contains(type);
    }

    @Override
    public int getnProps() {
        // The property count follows the number of SampleType constants. Index PROP_TYPES + k
        // belongs to SampleType.values()[k].
        return PROP_TYPES + SampleType.values().length;
    }

    @Override
    public String getPropertyName(int nProp) {
        return nProp < PROP_TYPES ? PROP_NAMES[nProp] : "Show " + SampleType.values()[nProp - PROP_TYPES].getDescr() + "s";
    }

    @Override
    public Object getProperty(int nProp) {
        return switch (nProp) {
            case 0 -> width;
            case 1 -> drawSymbols;
            case 2 -> drawRange;
            case 3 -> showDepths;
            case 4 -> moveSamplePositions;
            default -> sampleTypes.contains(SampleType.values()[nProp - PROP_TYPES]);
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Returns false and stores nothing when the value is null or already current. For a type
        // property, that means the type is already in the set (or already out of it).
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> width = toFloat(prop);
            case 1 -> drawSymbols = (Boolean) prop;
            case 2 -> drawRange = (Boolean) prop;
            case 3 -> showDepths = (Boolean) prop;
            case 4 -> moveSamplePositions = (Boolean) prop;
            default -> {
                // A true value adds the type to the set and a false value removes it.
                SampleType type = SampleType.values()[nProp - PROP_TYPES];
                if ((Boolean) prop) {
                    sampleTypes.add(type);
                } else {
                    sampleTypes.remove(type);
                }
            }
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        // Index 0 is the only float. Every other index, the per-type ones included, is a Boolean.
        return nProp == 0 ? Float.class : Boolean.class;
    }

    @Override
    public int[] getTitleRows() {
        // The group titles start at index 0 ("Style") and at the first per-type property ("Sample
        // types").
        return new int[]{0, PROP_TYPES};
    }

    @Override
    public String getTitleName(int titleNo) {
        return titleNo == 0 ? "Style" : "Sample types";
    }

    @Override
    public String getPropertiesString() {
        StringBuilder types = new StringBuilder();
        // EnumSet iterates in declaration order, so the names are written in that order, separated
        // by commas.
        sampleTypes.forEach(t -> types.append(types.length() > 0 ? "," : "").append(t.name()));
        return join(width, drawSymbols, drawRange, showDepths, moveSamplePositions, types);
    }

    @Override
    public PanelProperties copy() {
        // This constructor delegates to this(null), so the copy starts from the same defaults as a
        // parsed string.
        PanelSamplesProperties p = new PanelSamplesProperties();
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}
