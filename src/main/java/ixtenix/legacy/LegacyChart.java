package ixtenix.legacy;

import java.util.ArrayList;
import java.util.List;

/**A chart of the old chart applet (LEGACY_CHART row, panels in
 * LEGACY_CHART_PANEL): name, well, depth units and panels, each its applet
 * panel type and attribute list (see LegacyChartPanelConverter).*/
public class LegacyChart {

    /**One applet panel: its type number and attributes (moreAtts: extra lines, e.g. log curves).*/
    public record Panel(int type, String[] attributes, List<String> moreAtts) {
    }

    private final int id;
    private final String name;
    private final int wellID;
    private final String wellName;
    private final LegacyChartType type;
    private final char units;
    private final List<Panel> panels = new ArrayList<>();

    public LegacyChart(int id, String name, int wellID, String wellName, LegacyChartType type, char units) {
        this.id = id;
        this.name = name;
        this.wellID = wellID;
        this.wellName = wellName;
        this.type = type;
        this.units = units;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWellID() {
        return wellID;
    }

    public LegacyChartType getType() {
        return type;
    }

    public char getUnits() {
        return units;
    }

    public List<Panel> getPanels() {
        return panels;
    }

    @Override
    public String toString() {
        return name + (wellName != null ? " (" + wellName + ")" : "");
    }
}
