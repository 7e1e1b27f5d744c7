package ixtenix.core;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    /**Draws the header in the box x,y,w,height, framed if border: on the
     * left the title (style WELL: the well named as cp.blockCapWellNameDisplay,
     * else the template; FREE: the title) over the chosen well details
     * (operator, code, spud date, location); on the right, in columns, the
     * template, well list, scale, depth range, TD, author and enclosure that are set.
     * @param well the chart's single well, or null
     * @param template the chart (or single block) template, or null*/
    public void draw(SBGraphics g, float x, float y, float w, ChartProperties cp, Well well, String scale,
        TemplateDescr template, String depthRange, String td, String wellListName) {
        float pad = 2;
        float fs = cp.getFontSize();
        float lh = fs * 1.5f;
        float half = w / 2 - pad;
        g.setColor(cp.foreground);
        if (border) {
            g.setStroke(0.3f);
            g.drawRect(x, y, w, height);
        }
        String name = style == HeaderStyle.FREE ? title : well != null ? wellName(well, cp.blockCapWellNameDisplay)
            : template != null ? template.getName() : null;
        float tfs = Math.min(fs * 2, height / 3);
        float ty = y + pad + tfs;
        if (name != null) {
            g.setFont(cp.font, Font.BOLD, tfs);
            g.drawString(name, x + pad, ty, half, SBGraphics.ALIGN_LEFT, true);
        }
        List<String> details = new ArrayList<>();
        if (style == HeaderStyle.WELL && well != null) {
            add(details, "Operator: ", operator ? well.getHeader().getOperator() : null);
            add(details, "Code: ", wellCode ? well.getWellCode() : null);
            add(details, "Spud: ", spud && well.getHeader().getSpudDate() != null ? well.getHeader().getSpudDate().toString() : null);
            Double lat = well.getHeader().getLat_dec();
            Double lon = well.getHeader().getLong_dec();
            add(details, "Location: ", location && lat != null && lon != null
                ? String.format(Locale.ROOT, "%.4f, %.4f", lat, lon) : null);
        }
        g.setFont(cp.font, Font.PLAIN, fs);
        drawColumns(g, details, x + pad, ty + lh * 0.5f, half, y + height - pad, lh);
        List<String> info = new ArrayList<>();
        add(info, "Template: ", template != null ? template.getName() : null);
        add(info, "Well list: ", wellListName);
        add(info, "Scale: ", scale);
        add(info, "Depth: ", depthRange);
        add(info, "TD: ", td);
        add(info, "Author: ", author);
        add(info, "Enclosure: ", enclosure);
        drawColumns(g, info, x + w / 2, y + pad, half, y + height - pad, lh);
    }

    private static void add(List<String> lines, String label, String value) {
        if (value != null && !value.isBlank()) {
            lines.add(label + value);
        }
    }

    /**Writes the lines top down from y in as many columns of equal width
     * within w as needed to stay above maxY.*/
    private static void drawColumns(SBGraphics g, List<String> lines, float x, float y, float w, float maxY, float lh) {
        int rows = Math.max(1, (int) ((maxY - y) / lh));
        int cols = (lines.size() + rows - 1) / rows;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), x + (i / rows) * w / cols, y + (i % rows + 1) * lh - lh * 0.3f, w / cols - 1,
                SBGraphics.ALIGN_LEFT, true);
        }
    }

    /**@return the well's name, alternative name or both, as display asks.*/
    static String wellName(Well well, WellNameDisplay display) {
        String alt = well.getHeader().getWellAltName();
        if (alt == null || alt.isBlank() || display == null || display == WellNameDisplay.WELLNAME) {
            return well.getWellName();
        }
        return display == WellNameDisplay.ALTERNATIVE ? alt : well.getWellName() + "  " + alt;
    }

    @Override
    public String toString() {
        return "Chart Header";
    }
}
