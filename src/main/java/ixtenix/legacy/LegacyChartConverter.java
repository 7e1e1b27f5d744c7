package ixtenix.legacy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ixtenix.block.BlockType;
import ixtenix.core.BlockTemplate;
import ixtenix.core.BlockTemplateParent;
import ixtenix.core.ChartManager;
import ixtenix.core.ChartProperties;
import ixtenix.core.ChartTemplate;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.core.TemplateType;
import ixtenix.panel.LegacyChartPanelConverter;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelType;
import ixtenix.panel.PanelZonesProperties;

import model3.SBdb;
import model3.Well;
import model3.WellInterp;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**Converts a legacy chart into a chart template holding one stored well
 * block template (for a well chart, the block shows the chart's well).*/
public class LegacyChartConverter {

    /**Applet type codes of the chart's header and key records (they are not panels of the block).*/
    static final int HEADER = 11, KEY = 12;

    private final SBdb sbdb;
    private final ChartManager cm;
    private final LegacyChart chart;
    private final LegacyChartPanelOption panelOption;
    private final int projID;

    public LegacyChartConverter(SBdb sbdb, ChartManager cm, LegacyChart chart, LegacyChartPanelOption panelOption, int projID) {
        this.sbdb = sbdb;
        this.cm = cm;
        this.chart = chart;
        this.panelOption = panelOption;
        this.projID = projID;
    }

    /**@return the new ChartTemplate
     * @throws SBException listing the panel records of unknown type (not converted) after storing the
     * rest; its data is the new ChartTemplate*/
    public Object convertLegacyChart() throws SQLException, SBException, SBPermissionException, InvalidFieldException {
        String name = chart.getName() != null ? chart.getName() : "Legacy chart " + chart.getID();
        String comments = "Converted from legacy chart " + chart.getID();
        ChartProperties cp = new ChartProperties();
        BlockTemplate block = new BlockTemplateParent(cm, 0, BlockType.WELL, unique(name, BlockType.WELL), comments, projID, null, 0);
        List<String> unknown = new ArrayList<>();
        int n = 0;
        for (LegacyChart.Panel lp : chart.getPanels()) {
            n++;
            String[] atts = lp.attributes();
            if (lp.type() == HEADER) {
                cp.header = LegacyChartPanelConverter.getHeaderPanel(atts);
                continue;
            }
            if (lp.type() == KEY) {
                cp.key = LegacyChartPanelConverter.getKeyPanel(atts);
                continue;
            }
            PanelType type;
            try {
                type = LegacyChartPanelConverter.getPanelType(lp.type(), atts);
            } catch (IndexOutOfBoundsException e) {
                type = null; // a taxa record without its discipline
            }
            if (type == null) {
                unknown.add("#" + n + " (type " + lp.type() + ")");
                continue;
            }
            PanelTemplate t = panelTemplate(type, lp, name, comments);
            block.addPanel(new PanelOcc(t.getID(), LegacyChartPanelConverter.getInterpID(lp.type(), atts), null, null, null, 0));
        }
        cm.addBlockTemplate(block);
        ChartTemplate ct = new ChartTemplate(cm, 0, unique(name, null), comments, projID, 0, cp.getProperties(), 0,
            cp.getHeader(), cp.getKey(), null, 0);
        // the block takes its depth range and scale from the well it shows (the legacy tables hold none)
        boolean well = chart.getType() == LegacyChartType.WELL;
        ct.addOcc(new ChartTemplate.BlockOcc(block.getID(), well ? chart.getWellID() : 0, 0, interpID(), null, null));
        cm.addChartTemplate(ct);
        if (well && projID > 0) { // the chart's well joins its project, as copyToDBchart does
            sbdb.addWellToProject(sbdb.getWell(chart.getWellID()), projID);
        }
        if (!unknown.isEmpty()) {
            SBException e = new SBException("Legacy chart '" + name + "' converted without its records of unknown type: "
                + String.join(", ", unknown));
            e.setData(ct);
            throw e;
        }
        return ct;
    }

    /**@return a new panel template with the record's settings (the type's defaults where the converter has
     * none), or for SIMILAR an existing similar one (of the project first)*/
    private PanelTemplate panelTemplate(PanelType type, LegacyChart.Panel lp, String name, String comments)
        throws SQLException, SBException, SBPermissionException {
        String[] atts = lp.attributes();
        PanelProperties p = LegacyChartPanelConverter.getPanelProperties(sbdb, chart.getUnits(), type, atts, lp.moreAtts());
        if (p == null) {
            p = new PanelPropertiesBuilder(type, null).build(sbdb, cm.getShapeStoreService());
        }
        if (p instanceof PanelZonesProperties z && atts.length > 29) {
            int schID = LegacyChartPanelConverter.getPanelZonesSchemeID(sbdb, atts);
            if (schID > 0) {
                z.setProperty(0, sbdb.getIGDScheme(schID));
            }
        }
        if (panelOption == LegacyChartPanelOption.SIMILAR) {
            List<PanelTemplate> similar = cm.findSimilar(p, projID);
            if (!similar.isEmpty()) {
                return similar.stream().filter(s -> s.getProjID() == projID).findFirst().orElse(similar.get(0));
            }
        }
        type = p.getPanelType();
        return cm.addPanelTemplate(type, unique(name + " - " + type.getNoun(), type), comments, projID, p, null, true);
    }

    /**@return the first interpretation the records name, else for a well chart the well's first one (0: none)*/
    private int interpID() {
        for (LegacyChart.Panel lp : chart.getPanels()) {
            Integer id = LegacyChartPanelConverter.getInterpID(lp.type(), lp.attributes());
            if (id != null) {
                return id;
            }
        }
        Well well = chart.getType() == LegacyChartType.WELL ? sbdb.getWell(chart.getWellID()) : null;
        Iterator<WellInterp> it = well != null ? well.getInterpIterator() : Collections.emptyIterator();
        return it.hasNext() ? it.next().getHeader().getInterpID() : 0;
    }

    /**@return name, or "name (n)" if name is taken by a template of that type (null: chart)*/
    private String unique(String name, TemplateType type) throws SQLException {
        String s = name;
        for (int i = 2; !cm.checkNewTemplateName(s, type, projID); i++) {
            s = name + " (" + i + ")";
        }
        return s;
    }
}
