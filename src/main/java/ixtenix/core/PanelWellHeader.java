package ixtenix.core;

import ixtenix.graphics.SBGraphics;

import model3.Well;

/**The chart's title block, above or below the blocks: well details (style
 * WELL) or a free title (style FREE), author, enclosure, scale and depth range.
 * Persisted (CHART.header) as
 * ORIENTATION|HEIGHT|BORDER|STYLE|AUTHOR|ENCLOSURE|TITLE|OPERATOR|WELL_CODE|SPUD|LOCATION.*/
public class PanelWellHeader {

    public enum Orientation { TOP, BOTTOM }

    public enum HeaderStyle { WELL, FREE }

    /**How a well is named in captions: its name, its alternative name, or both.*/
    public enum WellNameDisplay { WELLNAME, ALTERNATIVE, CONCAT }

    public Orientation orientation = Orientation.TOP;
    public float height = 25;
    public boolean border = true;
    public HeaderStyle style = HeaderStyle.WELL;
    public String author;
    public String enclosure;
    public String title;
    public boolean operator = true;
    public boolean wellCode = true;
    public boolean spud;
    public boolean location;

    public PanelWellHeader(String prop) {
        if (prop == null || prop.isBlank()) {
            return;
        }
        String[] s = prop.split("\\|", -1);
        for (int i = 0; i < s.length; i++) {
            String v = s[i];
            switch (i) {
                case 0 -> orientation = Orientation.valueOf(v);
                case 1 -> height = Float.parseFloat(v);
                case 2 -> border = "1".equals(v);
                case 3 -> style = HeaderStyle.valueOf(v);
                case 4 -> author = v.isEmpty() ? null : v;
                case 5 -> enclosure = v.isEmpty() ? null : v;
                case 6 -> title = v.isEmpty() ? null : v;
                case 7 -> operator = "1".equals(v);
                case 8 -> wellCode = "1".equals(v);
                case 9 -> spud = "1".equals(v);
                case 10 -> location = "1".equals(v);
                default -> { }
            }
        }
    }

    public String getProperties() {
        return orientation + "|" + height + "|" + (border ? 1 : 0) + "|" + style + "|" + (author != null ? author : "")
            + "|" + (enclosure != null ? enclosure : "") + "|" + (title != null ? title : "") + "|" + (operator ? 1 : 0)
            + "|" + (wellCode ? 1 : 0) + "|" + (spud ? 1 : 0) + "|" + (location ? 1 : 0);
    }

    /**Draws the header in the box x,y,w,height.
     * @param well the chart's single well, or null
     * @param template the chart (or single block) template, or null*/
    public void draw(SBGraphics g, float x, float y, float w, ChartProperties cp, Well well, String scale,
        TemplateDescr template, String depthRange, String td, String wellListName) {
        // TODO fill: frame if border; style WELL: well name (cp.blockCapWellNameDisplay), operator,
        // well code, spud date, location (lat/long) as chosen; FREE: title; then template name,
        // well list name, scale, depth range and TD, author and enclosure
    }

    @Override
    public String toString() {
        return "Chart Header";
    }
}
