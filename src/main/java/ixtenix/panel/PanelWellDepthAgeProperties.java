/*
 * Holds the settings of a depth/age or subsidence plot as 26 indexed properties that a property
 * editor reads and writes by number. The first four properties are scheme objects passed to the
 * constructor and reported as IDs (0 when unset) for the template's ID columns. The other 22 are
 * parsed from and written to the positional string, where string field i holds property i + 4.
 * setProperty returns true only when a value actually changes.
 */
package ixtenix.panel;

import com.stratadata.model3.well.WellGeoSort;

import ixtenix.core.BlockTemplate;

import model3.CompositeStandard;
import model3.EnvScheme;
import model3.IGDScheme;

/**
 * Settings of a depth/age (or subsidence) plot: what it draws (age model curves,
 * sample ages, events at composite standard ages, occurrences, zones and shading
 * of a scheme, sequence picks) and the scheme block drawn as its age header.
 * The scheme objects are held by the template's ID columns, not the string.
 */
public class PanelWellDepthAgeProperties extends PanelProperties {

    /**
     * Order defines the property indexes; the first four names are the scheme objects that the
     * string does not hold.
     */
    private static final String[] PROP_NAMES = {"Composite standard", "Scheme", "Environment scheme", "Scheme header block",
        "Extra age", "Symbol size", "Well order", "Restrict age range to curve", "Age model curves", "Alternative age models", "Rates", "Sample ages", "Events", "Category colours", "Confidence styles", "Depth error bars", "Age error bars", "Event abbreviations", "Event qualifiers", "Event comments", "Event lines", "Occurrences", "Include caved/reworked", "Zones", "Shading", "Sequence picks"};

    CompositeStandard cmpStd;
    IGDScheme scheme;
    EnvScheme envScheme;
    /**Template of the scheme block drawn as the plot's age header, or null.*/
    BlockTemplate sBlockTempl;
    /**Age added either side of the age model's range when restricting to it.*/
    float extraAge = 1;
    /**
     * Size of the sample and event symbols drawn on the plot.
     */
    float symbolSize = 2;
    /**
     * Order in which wells are arranged; NONE keeps them unsorted.
     */
    WellGeoSort wellSort = WellGeoSort.NONE;
    boolean restrictAgeRangeToCurve = false;
    boolean drawLOCs = true;
    boolean drawLOCAlternatives = false;
    boolean drawRates = false;
    boolean drawSampleAges = true;
    boolean drawEvents = true;
    boolean useCatColours = true;
    boolean useEvConf = true;
    boolean drawDepthErrorBars = true;
    boolean drawAgeErrorBars = true;
    boolean drawEventAbbreviations = false;
    boolean drawEventQualifiers = true;
    boolean drawEventComments = false;
    boolean drawEventLines = true;
    boolean drawOccs = false;
    boolean includeCvRw = false;
    boolean drawZones = true;
    boolean drawShading = true;
    boolean drawSQPicks = true;

    /**
     * Scheme objects may be null; the string then only sets the plain settings.
     */
    PanelWellDepthAgeProperties(PanelType type, String props, CompositeStandard cmpStd, IGDScheme scheme,
            EnvScheme envScheme, BlockTemplate sBlockTempl) {
        super(type);
        this.cmpStd = cmpStd;
        this.scheme = scheme;
        this.envScheme = envScheme;
        this.sBlockTempl = sBlockTempl;
        String[] s = split(props);
        // String field i sets property i + 4, so a three-field string sets extraAge, symbolSize
        // and wellSort and leaves the rest at their defaults; fields past index 21 are ignored.
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> extraAge = Float.parseFloat(s[i]);
                case 1 -> symbolSize = Float.parseFloat(s[i]);
                // An unknown sort name makes valueOf throw IllegalArgumentException.
                case 2 -> wellSort = WellGeoSort.valueOf(s[i]);
                case 3 -> restrictAgeRangeToCurve = bool(s[i]);
                case 4 -> drawLOCs = bool(s[i]);
                case 5 -> drawLOCAlternatives = bool(s[i]);
                case 6 -> drawRates = bool(s[i]);
                case 7 -> drawSampleAges = bool(s[i]);
                case 8 -> drawEvents = bool(s[i]);
                case 9 -> useCatColours = bool(s[i]);
                case 10 -> useEvConf = bool(s[i]);
                case 11 -> drawDepthErrorBars = bool(s[i]);
                case 12 -> drawAgeErrorBars = bool(s[i]);
                case 13 -> drawEventAbbreviations = bool(s[i]);
                case 14 -> drawEventQualifiers = bool(s[i]);
                case 15 -> drawEventComments = bool(s[i]);
                case 16 -> drawEventLines = bool(s[i]);
                case 17 -> drawOccs = bool(s[i]);
                case 18 -> includeCvRw = bool(s[i]);
                case 19 -> drawZones = bool(s[i]);
                case 20 -> drawShading = bool(s[i]);
                case 21 -> drawSQPicks = bool(s[i]);
            }
        }
    }

    public CompositeStandard getCmpStd() {
        return cmpStd;
    }

    public IGDScheme getScheme() {
        return scheme;
    }

    public EnvScheme getEnvScheme() {
        return envScheme;
    }

    @Override
    public int getCmpStdID() {
        // 0 stands for no composite standard, as it does for the other three IDs below.
        return cmpStd != null ? cmpStd.getStdID() : 0;
    }

    @Override
    public int getIGDSchemeID() {
        return scheme != null ? scheme.getID() : 0;
    }

    @Override
    public int getEnvSchID() {
        return envScheme != null ? envScheme.getID() : 0;
    }

    @Override
    public int getBlockMbrTemplateID() {
        return sBlockTempl != null ? sBlockTempl.getID() : 0;
    }

    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    @Override
    public String getPropertyName(int nProp) {
        // Indexes from 0 to 25 only; any other throws ArrayIndexOutOfBoundsException.
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp) {
        return switch (nProp) {
            case 0 -> cmpStd;
            case 1 -> scheme;
            case 2 -> envScheme;
            case 3 -> sBlockTempl;
            case 4 -> extraAge;
            case 5 -> symbolSize;
            case 6 -> wellSort;
            case 7 -> restrictAgeRangeToCurve;
            case 8 -> drawLOCs;
            case 9 -> drawLOCAlternatives;
            case 10 -> drawRates;
            case 11 -> drawSampleAges;
            case 12 -> drawEvents;
            case 13 -> useCatColours;
            case 14 -> useEvConf;
            case 15 -> drawDepthErrorBars;
            case 16 -> drawAgeErrorBars;
            case 17 -> drawEventAbbreviations;
            case 18 -> drawEventQualifiers;
            case 19 -> drawEventComments;
            case 20 -> drawEventLines;
            case 21 -> drawOccs;
            case 22 -> includeCvRw;
            case 23 -> drawZones;
            case 24 -> drawShading;
            // Index 25 and anything above it read the last flag.
            default -> drawSQPicks;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Rejects null where not allowed, and a value identical or equal to the current one,
        // including null over null; setting extraAge to 1.0f while it is already 1 returns false.
        if (prop == null && !allowNull(nProp) || prop == getProperty(nProp) || prop != null && prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> cmpStd = (CompositeStandard) prop;
            case 1 -> scheme = (IGDScheme) prop;
            case 2 -> envScheme = (EnvScheme) prop;
            case 3 -> sBlockTempl = (BlockTemplate) prop;
            // Numeric entries go through toFloat rather than a cast, since the editor may supply
            // another number type.
            case 4 -> extraAge = toFloat(prop);
            case 5 -> symbolSize = toFloat(prop);
            case 6 -> wellSort = (WellGeoSort) prop;
            case 7 -> restrictAgeRangeToCurve = (Boolean) prop;
            case 8 -> drawLOCs = (Boolean) prop;
            case 9 -> drawLOCAlternatives = (Boolean) prop;
            case 10 -> drawRates = (Boolean) prop;
            case 11 -> drawSampleAges = (Boolean) prop;
            case 12 -> drawEvents = (Boolean) prop;
            case 13 -> useCatColours = (Boolean) prop;
            case 14 -> useEvConf = (Boolean) prop;
            case 15 -> drawDepthErrorBars = (Boolean) prop;
            case 16 -> drawAgeErrorBars = (Boolean) prop;
            case 17 -> drawEventAbbreviations = (Boolean) prop;
            case 18 -> drawEventQualifiers = (Boolean) prop;
            case 19 -> drawEventComments = (Boolean) prop;
            case 20 -> drawEventLines = (Boolean) prop;
            case 21 -> drawOccs = (Boolean) prop;
            case 22 -> includeCvRw = (Boolean) prop;
            case 23 -> drawZones = (Boolean) prop;
            case 24 -> drawShading = (Boolean) prop;
            // Like getProperty, every index from 25 up writes the last flag.
            default -> drawSQPicks = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> CompositeStandard.class;
            case 1 -> IGDScheme.class;
            case 2 -> EnvScheme.class;
            case 3 -> BlockTemplate.class;
            // Indexes 7 and above are all Boolean, matching the boolean fields.
            case 4, 5 -> Float.class;
            case 6 -> WellGeoSort.class;
            default -> Boolean.class;
        };
    }

    @Override
    public boolean allowNull(int nProp) {
        // Only the four scheme objects can be cleared to null.
        return nProp <= 3;
    }

    @Override
    public String getPropertiesString() {
        // Order must match the constructor's cases 0 to 21, or saved settings load into the wrong
        // fields.
        return join(extraAge, symbolSize, wellSort, restrictAgeRangeToCurve, drawLOCs, drawLOCAlternatives, drawRates, drawSampleAges, drawEvents, useCatColours, useEvConf, drawDepthErrorBars, drawAgeErrorBars, drawEventAbbreviations, drawEventQualifiers, drawEventComments, drawEventLines, drawOccs, includeCvRw, drawZones, drawShading, drawSQPicks);
    }

    @Override
    public PanelProperties copy() {
        // Builds an instance of the same panel type with nothing set, then fills it through
        // copy(PanelProperties).
        PanelWellDepthAgeProperties p = new PanelWellDepthAgeProperties(getPanelType(), null, null, null, null, null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}
