/*
 * Holds the settings of a wireline log or velocity survey column as 13 indexed properties for a
 * property editor. The log list is a LinkedHashMap from abbreviation to local definition, so order
 * follows insertion; it is property 1 but is not in the positional string, so string field 0 is
 * property 0 and string field i ≥ 1 is property i + 1. showRow and hasShowRowDependencies let the
 * editor hide the spectrum and guide-interval rows until the rows that control them are set.
 */
package ixtenix.panel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import model3.LogDef;

/**
 * Settings of a wireline log (or velocity survey) column. The logs are held in
 * defs, abbreviation to a local log definition (null: the database's global
 * definition); they are stored in CHTLOG, not in the positional string.
 */
public class PanelWirelineLogProperties extends PanelProperties {

    /**Hue range of the spectral colour fill, from the log's minimum to its maximum.*/
    public enum Spectrum {
        /**
         * Hues run left to right from the log's minimum to its maximum; REVERSE simply swaps
         * RAINBOW's ends.
         */
        RAINBOW(0f, 0.8f), REVERSE(0.8f, 0f);

        private final float hueLeft, hueRight;

        Spectrum(float hueLeft, float hueRight) {
            this.hueLeft = hueLeft;
            this.hueRight = hueRight;
        }

        public float hueLeft() {
            return hueLeft;
        }

        public float hueRight() {
            return hueRight;
        }
    }

    private static final String[] PROP_NAMES = {"Column width", "Logs", "Lithology background", "Colour fill log",
        "Colour fill spectrum", "Azimuth logs", "Grid log", "Depth shift", "Mirror", "Hide empty trace headers",
        "Depth guides", "Depth guide interval", "Vertical grid"};
    /**
     * Index of the log list among the properties.
     */
    static final int PROP_LOGS = 1;

    float columnWidth = 40;
    /**
     * Final, so the same map is refilled on every change; insertion order is the log order.
     */
    final Map<String, LogDef> defs = new LinkedHashMap<>();
    boolean drawLithology = false;
    /**Abbreviation of the log whose values colour the column, or null.*/
    String spectralFillLogAbr;
    Spectrum spectrum = Spectrum.RAINBOW;
    /**Comma-separated abbreviations of azimuth logs (tadpoles), or null.*/
    String azimuthAbr;
    /**Abbreviation of the log whose scale the vertical grid follows ("" : the only log).*/
    String gridAbr = "";
    double logShift = 0;
    boolean mirror = false;
    boolean hideEmptyTraceHeaders = false;
    boolean drawDepthGuides = false;
    /**
     * Spacing of the depth guides, drawn only when drawDepthGuides is set.
     */
    int depthGuideInterval = 100;
    boolean drawVerticalGrid = false;

    PanelWirelineLogProperties() {
        this(PanelType.WLOG, null, null);
    }

    PanelWirelineLogProperties(PanelType type, String props, Map<String, LogDef> defs) {
        super(type);
        // Entries are copied into this object's own map, so later changes to the caller's map do
        // not reach it.
        if (defs != null) {
            this.defs.putAll(defs);
        }
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> columnWidth = Float.parseFloat(s[i]);
                case 1 -> drawLithology = bool(s[i]);
                // An empty field means no fill log, stored as null; the same applies to the
                // azimuth abbreviations.
                case 2 -> spectralFillLogAbr = s[i].isEmpty() ? null : s[i];
                case 3 -> spectrum = Spectrum.valueOf(s[i]);
                case 4 -> azimuthAbr = s[i].isEmpty() ? null : s[i];
                // The grid abbreviation keeps an empty field as "", never null.
                case 5 -> gridAbr = s[i];
                case 6 -> logShift = Double.parseDouble(s[i]);
                case 7 -> mirror = bool(s[i]);
                case 8 -> hideEmptyTraceHeaders = bool(s[i]);
                case 9 -> drawDepthGuides = bool(s[i]);
                case 10 -> depthGuideInterval = Integer.parseInt(s[i]);
                case 11 -> drawVerticalGrid = bool(s[i]);
            }
        }
    }

    public Map<String, LogDef> getDefs() {
        return defs;
    }

    @Override
    public HashMap<String, String> getLogDefs() {
        HashMap<String, String> map = new HashMap<>();
        // A null value marks a log that uses the database's global definition.
        defs.forEach((abr, def) -> map.put(abr, def != null ? def.getProperties() : null));
        return map;
    }

    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    @Override
    public String getPropertyName(int nProp) {
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp) {
        return switch (nProp) {
            case 0 -> columnWidth;
            // Returns a fresh list, so editing it leaves the map unchanged.
            case PROP_LOGS -> new ArrayList<>(defs.keySet());
            case 2 -> drawLithology;
            case 3 -> spectralFillLogAbr;
            case 4 -> spectrum;
            case 5 -> azimuthAbr;
            case 6 -> gridAbr;
            case 7 -> logShift;
            case 8 -> mirror;
            case 9 -> hideEmptyTraceHeaders;
            case 10 -> drawDepthGuides;
            case 11 -> depthGuideInterval;
            default -> drawVerticalGrid;
        };
    }

    /**Property PROP_LOGS takes a collection of abbreviations; kept logs keep their definitions.*/
    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Null is refused for properties outside 3, 5 and 6, and null over null is no change; for
        // the log list a list of the same abbreviations in the same order counts as unchanged.
        if (prop == null && !allowNull(nProp) || prop == null && getProperty(nProp) == null
                || prop != null && prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> columnWidth = toFloat(prop);
            case PROP_LOGS -> {
                // The old map keeps definitions across the clear: with {GR: d1, DT: null} and new
                // list [DT, RHOB] the result is {DT: null, RHOB: null}, in list order.
                Map<String, LogDef> old = new HashMap<>(defs);
                defs.clear();
                for (Object abr : (Collection<?>) prop) {
                    defs.put(abr.toString(), old.get(abr.toString()));
                }
            }
            case 2 -> drawLithology = (Boolean) prop;
            case 3 -> spectralFillLogAbr = (String) prop;
            case 4 -> spectrum = (Spectrum) prop;
            case 5 -> azimuthAbr = (String) prop;
            // Null becomes "", so gridAbr is never null.
            case 6 -> gridAbr = prop != null ? prop.toString() : "";
            case 7 -> logShift = ((Number) prop).doubleValue();
            case 8 -> mirror = (Boolean) prop;
            case 9 -> hideEmptyTraceHeaders = (Boolean) prop;
            case 10 -> drawDepthGuides = (Boolean) prop;
            case 11 -> depthGuideInterval = ((Number) prop).intValue();
            default -> drawVerticalGrid = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> Float.class;
            // The log list reports LogDef[] as its class, although getProperty returns a list of
            // abbreviations.
            case PROP_LOGS -> LogDef[].class;
            case 3, 5, 6 -> String.class;
            case 4 -> Spectrum.class;
            case 7 -> Double.class;
            case 11 -> Integer.class;
            default -> Boolean.class;
        };
    }

    @Override
    public boolean allowNull(int nProp) {
        // Fill log, azimuth logs and grid log can be cleared.
        return nProp == 3 || nProp == 5 || nProp == 6;
    }

    @Override
    public boolean showRow(int row) {
        return switch (row) {
            // The spectrum row shows only once a fill log is chosen, and the interval row only
            // with depth guides on.
            case 4 -> spectralFillLogAbr != null;
            case 11 -> drawDepthGuides;
            default -> true;
        };
    }

    @Override
    public boolean hasShowRowDependencies(int row) {
        // Rows 3 and 10 control the visibility of rows 4 and 11, so changing them should refresh
        // the editor.
        return row == 3 || row == 10;
    }

    @Override
    public String getPropertiesString() {
        // Order must match the constructor's cases 0 to 11, without the log list.
        return join(columnWidth, drawLithology, spectralFillLogAbr, spectrum, azimuthAbr, gridAbr, logShift, mirror,
                hideEmptyTraceHeaders, drawDepthGuides, depthGuideInterval, drawVerticalGrid);
    }

    @Override
    public PanelProperties copy() {
        // Passing defs fills the new map first; copy then replaces it with the same entries.
        PanelWirelineLogProperties p = new PanelWirelineLogProperties(getPanelType(), null, defs);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
        defs.clear();
        // Copies references, so both objects share the same LogDef instances; pp must be of this
        // class, or the cast throws.
        defs.putAll(((PanelWirelineLogProperties) pp).defs);
    }
}
