/*
 * Holds the plotting settings of one wireline log and converts them to and from a single text
 * form. The string constructor reads what getProperties writes and fills defaults for any trailing
 * fields that are absent, so shorter strings still load. After construction only update changes a
 * definition, and it touches just the abbreviation and title. Ordering and toString use the
 * abbreviation.
 */
package model3;

import java.awt.Color;
import util.ColourUtils;

/**
 * A wireline log definition (table LOGDEF abr, title, units, minval, maxval, aslog, wrap, trace_style, symbol, pen_style,
 * pen_width, line_colour, back_colour). A panel may keep its own copy as a properties string (CHTLOG.prop): the fields
 * in that order joined by '^', colours as "r,g,b". In a workspace getLink() is the database definition.
 */
public class LogDef implements Comparable<LogDef> {

    /**
     * '^' is a regex metacharacter, so parsing splits on the escaped form "\\^" rather than on
     * SEP.
     */
    private static final String SEP = "^";

    private String abr, title, units;
    private float minval, maxval;
    private boolean asLog, wrapTrace;
    /** 0 line, 1 fill left, 2 fill right, 3 symbols, 4 line and symbols. */
    private int traceStyle;
    /** 0-7; 7 = tadpole (azimuth). */
    private int symbol;
    private int penStyle;
    private float penWidth;
    private Color lineColour, backColour;
    private LogDef link;

    public LogDef(String abr, String title, String units, float minval, float maxval, boolean asLog, boolean wrapTrace,
            int traceStyle, int symbol, int penStyle, float penWidth, Color lineColour, Color backColour) {
        this.abr = abr;
        this.title = title;
        this.units = units;
        this.minval = minval;
        this.maxval = maxval;
        this.asLog = asLog;
        this.wrapTrace = wrapTrace;
        this.traceStyle = traceStyle;
        this.symbol = symbol;
        this.penStyle = penStyle;
        this.penWidth = penWidth;
        // Null colours become black and white here, so the getters never return null and
        // getProperties can always format both colours.
        this.lineColour = lineColour != null ? lineColour : Color.BLACK;
        this.backColour = backColour != null ? backColour : Color.WHITE;
    }

    /** Parses a properties string written by getProperties(). */
    public LogDef(String properties) {
        // The -1 limit keeps trailing empty fields, so an empty last colour field still counts as
        // present and then takes its default through the isEmpty check.
        String[] s = properties.split("\\^", -1);
        abr = s[0];
        // Example: "GR" alone gives title GR, empty units, range 0 to 100, style, symbol and pen
        // 0, black line on white.
        title = s.length > 1 ? s[1] : abr;
        units = s.length > 2 ? s[2] : "";
        // Numeric fields are parsed with no guard, so a non-numeric value throws
        // NumberFormatException out of the constructor.
        minval = s.length > 3 ? Float.parseFloat(s[3]) : 0;
        maxval = s.length > 4 ? Float.parseFloat(s[4]) : 100;
        // parseBoolean returns false for anything but "true" in any case, so an unreadable flag
        // reads as off rather than failing.
        asLog = s.length > 5 && Boolean.parseBoolean(s[5]);
        wrapTrace = s.length > 6 && Boolean.parseBoolean(s[6]);
        traceStyle = s.length > 7 ? Integer.parseInt(s[7]) : 0;
        symbol = s.length > 8 ? Integer.parseInt(s[8]) : 0;
        penStyle = s.length > 9 ? Integer.parseInt(s[9]) : 0;
        penWidth = s.length > 10 ? Float.parseFloat(s[10]) : 0;
        lineColour = s.length > 11 && !s[11].isEmpty() ? ColourUtils.getColour(s[11]) : Color.BLACK;
        backColour = s.length > 12 && !s[12].isEmpty() ? ColourUtils.getColour(s[12]) : Color.WHITE;
    }

    public String getProperties() {
        // Fields are joined in the exact order the string constructor reads them, so both sides
        // must change together or saved panel copies will load into the wrong fields.
        return String.join(SEP, abr, title, units, String.valueOf(minval), String.valueOf(maxval), String.valueOf(asLog),
                String.valueOf(wrapTrace), String.valueOf(traceStyle), String.valueOf(symbol), String.valueOf(penStyle),
                String.valueOf(penWidth), ColourUtils.DBColourString(lineColour, false, false),
                ColourUtils.DBColourString(backColour, false, false));
    }

    /** Renames the definition (keeps the plotting fields). */
    public void update(String abr, String title) {
        // Only the name fields change; range, styles, colours and link stay as they were.
        this.abr = abr;
        this.title = title;
    }

    public String getAbr() {
        return abr;
    }

    public String getTitle() {
        return title;
    }

    public String getUnits() {
        return units;
    }

    public float getMinval() {
        return minval;
    }

    public float getMaxval() {
        return maxval;
    }

    public boolean isAsLog() {
        return asLog;
    }

    public boolean getWrapTrace() {
        return wrapTrace;
    }

    public int getTraceStyle() {
        return traceStyle;
    }

    public int getSymbol() {
        return symbol;
    }

    public int getPenStyle() {
        return penStyle;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public Color getLineColour() {
        return lineColour;
    }

    public Color getBackColour() {
        return backColour;
    }

    public LogDef getLink() {
        return link;
    }

    public void setLink(LogDef link) {
        this.link = link;
    }

    @Override
    public int compareTo(LogDef o) {
        // Case is ignored, so "gr" and "GR" compare as equal, and a sorted set would keep only one
        // of them.
        return abr.compareToIgnoreCase(o.abr);
    }

    @Override
    public String toString() {
        return abr;
    }
}
