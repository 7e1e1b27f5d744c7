package ixtenix.core;

import java.awt.Color;
import java.util.Locale;

import ixtenix.util.ChartKeyData;

import util.ColourUtils;

/**Chart-wide settings: page layout (mm), colours, fonts, background
 * intervals between wells, block captions, panel header heights, depth
 * corrections and age display, plus the header and key. Read from and
 * written to CHART.props by {@link #ChartProperties(String, int)} and
 * {@link #getProperties()} ('|'-separated, by position); the background
 * scheme is CHART.sch_id.*/
public class ChartProperties {

    /**Font sizes of panel texts, relative to the chart font size.*/
    public enum FontSize {
        TINY(0.65f), SMALL(0.8f), NORMAL(1f);

        final float factor;

        FontSize(float factor) {
            this.factor = factor;
        }
    }

    /**Font sizes of correlation line labels and map labels.*/
    public enum FontSizeExtended {
        TINY(0.65f), SMALL(0.8f), NORMAL(1f), LARGE(1.25f), XLARGE(1.6f);

        final float factor;

        FontSizeExtended(float factor) {
            this.factor = factor;
        }
    }

    /**What the blocks are aligned on when no correlation datum is set.*/
    public enum ChartDatum { NONE, SEA_LEVEL }

    /**How ages are shown: Ma, or ka (ages times 1000).*/
    public enum AgeFormat {
        MA("Ma", 1), KA("ka", 1000);

        private final String unit;
        private final double multiplyer;

        AgeFormat(String unit, double multiplyer) {
            this.unit = unit;
            this.multiplyer = multiplyer;
        }

        public double getMultiplyer() {
            return multiplyer;
        }

        public String getUnit() {
            return unit;
        }

        /**@return the age (in Ma) in this format with decimals places and the unit.*/
        public String toAgeString(double age, int decimals) {
            return String.format(Locale.ROOT, "%." + decimals + "f", age * multiplyer) + " " + unit;
        }
    }

    public float margin = 10;
    public float blankPanel = 20;
    public boolean blankPanelRelative;
    public boolean alignMaps;
    public boolean border;
    public boolean greyscale;
    public Color foreground = Color.BLACK;
    public Color background = Color.WHITE;
    public Color accent = Color.BLUE;
    public String font = "SansSerif";
    /**Chart font size, mm.*/
    public float fontSize = 2.5f;
    public PanelWellHeader header;
    public PanelKey key;
    public final ChartKeyData keyData = new ChartKeyData();
    /**Set while drawing: whether the key is in the drawn area.*/
    public boolean keyIsVisible;
    public int bgSchID;
    public int bgHier = 1;
    /**Lightening of background interval colours, 0 (full colour) to 1 (white).*/
    public float bgDensity = 0.7f;
    public boolean bgPinchouts;
    public boolean bgBlocks;
    public boolean plotBlockCaptions = true;
    public boolean blockCapTop = true;
    public float blockCapHeight = 6;
    public boolean blockCapAlignChart;
    public PanelWellHeader.WellNameDisplay blockCapWellNameDisplay = PanelWellHeader.WellNameDisplay.WELLNAME;
    public boolean drawEmptyPanels = true;
    public boolean hideAdjacentBlankPanels;
    public boolean drawDisconformities = true;
    public boolean drawDisconfDuration;
    public float panelCaptionHeight = 15;
    public float panelSubHeaderHeight = 10;
    public boolean correctDepths;
    public boolean correctCuttings;
    public boolean requestHighResolution;
    public AgeFormat ageFormat = AgeFormat.MA;
    public ChartDatum chartDatum = ChartDatum.NONE;
    /**Number of panels frozen as row header.*/
    public int nVfreeze;
    public boolean drawCorrelationTicks;

    public ChartProperties() {
    }

    public ChartProperties(String props, int schID) {
        bgSchID = schID;
        if (props == null || props.isBlank()) {
            return;
        }
        String[] s = props.split("\\|", -1);
        for (int i = 0; i < s.length; i++) {
            String v = s[i];
            if (v.isEmpty()) {
                continue;
            }
            switch (i) {
                case 0 -> margin = Float.parseFloat(v);
                case 1 -> blankPanel = Float.parseFloat(v);
                case 2 -> blankPanelRelative = "1".equals(v);
                case 3 -> alignMaps = "1".equals(v);
                case 4 -> border = "1".equals(v);
                case 5 -> greyscale = "1".equals(v);
                case 6 -> foreground = ColourUtils.getColour(v);
                case 7 -> background = ColourUtils.getColour(v);
                case 8 -> accent = ColourUtils.getColour(v);
                case 9 -> font = v;
                case 10 -> fontSize = Float.parseFloat(v);
                case 11 -> bgHier = Integer.parseInt(v);
                case 12 -> bgDensity = Float.parseFloat(v);
                case 13 -> bgPinchouts = "1".equals(v);
                case 14 -> bgBlocks = "1".equals(v);
                case 15 -> plotBlockCaptions = "1".equals(v);
                case 16 -> blockCapTop = "1".equals(v);
                case 17 -> blockCapHeight = Float.parseFloat(v);
                case 18 -> blockCapAlignChart = "1".equals(v);
                case 19 -> blockCapWellNameDisplay = PanelWellHeader.WellNameDisplay.valueOf(v);
                case 20 -> drawEmptyPanels = "1".equals(v);
                case 21 -> hideAdjacentBlankPanels = "1".equals(v);
                case 22 -> drawDisconformities = "1".equals(v);
                case 23 -> drawDisconfDuration = "1".equals(v);
                case 24 -> panelCaptionHeight = Float.parseFloat(v);
                case 25 -> panelSubHeaderHeight = Float.parseFloat(v);
                case 26 -> correctDepths = "1".equals(v);
                case 27 -> correctCuttings = "1".equals(v);
                case 28 -> requestHighResolution = "1".equals(v);
                case 29 -> ageFormat = AgeFormat.valueOf(v);
                case 30 -> chartDatum = ChartDatum.valueOf(v);
                case 31 -> nVfreeze = Integer.parseInt(v);
                case 32 -> drawCorrelationTicks = "1".equals(v);
                default -> { }
            }
        }
    }

    private static String b(boolean v) {
        return v ? "1" : "0";
    }

    private static String c(Color col) {
        return ColourUtils.DBColourString(col, true, false);
    }

    /**@return the stored form, read back by {@link #ChartProperties(String, int)}.*/
    public String getProperties() {
        Object[] f = {margin, blankPanel, b(blankPanelRelative), b(alignMaps), b(border), b(greyscale),
            c(foreground), c(background), c(accent), font, fontSize, bgHier, bgDensity, b(bgPinchouts), b(bgBlocks),
            b(plotBlockCaptions), b(blockCapTop), blockCapHeight, b(blockCapAlignChart), blockCapWellNameDisplay,
            b(drawEmptyPanels), b(hideAdjacentBlankPanels), b(drawDisconformities), b(drawDisconfDuration),
            panelCaptionHeight, panelSubHeaderHeight, b(correctDepths), b(correctCuttings), b(requestHighResolution),
            ageFormat, chartDatum, nVfreeze, b(drawCorrelationTicks)};
        StringBuilder sb = new StringBuilder();
        for (Object o : f) {
            sb.append(o).append('|');
        }
        return sb.toString();
    }

    /**@return the header's stored form, or null if there is no header.*/
    public String getHeader() {
        return header != null ? header.getProperties() : null;
    }

    /**@return the key's stored form, or null if there is no key.*/
    public String getKey() {
        return key != null ? key.getProperties() : null;
    }

    public ChartKeyData getKeyData() {
        return keyData;
    }

    public boolean keyIsVisible() {
        return keyIsVisible;
    }

    public ChartDatum getChartDatum() {
        return chartDatum;
    }

    public int getnVfreeze() {
        return nVfreeze;
    }

    public boolean isDrawCorrelationTicks() {
        return drawCorrelationTicks;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getFontSize(FontSize size) {
        return fontSize * size.factor;
    }

    public float getFontSize(FontSizeExtended size) {
        return fontSize * size.factor;
    }

    public float getFontSizePanel() {
        return fontSize;
    }

    public float getFontSizeHeader() {
        return fontSize * 1.2f;
    }

    public float getFontSizeSmall() {
        return getFontSize(FontSize.SMALL);
    }

    public float getFontSizeTiny() {
        return getFontSize(FontSize.TINY);
    }

    /**@return height of panel captions and sub-headers, mm.*/
    public float getPanelHeaderHeight() {
        return panelCaptionHeight + panelSubHeaderHeight;
    }

    /**@return height taken above (top) or below the blocks by the chart header and key.*/
    public float getHeaderFooterHeight(boolean top) {
        PanelWellHeader.Orientation hSide = top ? PanelWellHeader.Orientation.TOP : PanelWellHeader.Orientation.BOTTOM;
        PanelKey.Orientation kSide = top ? PanelKey.Orientation.TOP : PanelKey.Orientation.BOTTOM;
        return (header != null && header.orientation == hSide ? header.height : 0)
            + (key != null && key.orientation == kSide ? key.height : 0);
    }
}
