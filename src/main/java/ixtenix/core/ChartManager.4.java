package ixtenix.core;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import ixtenix.correlation.CorrelationTemplate;
import model3.IGDUnitBase;
import model3.LithostratUnit;
import model3.SBdb;
import model3.Surface;
import model3.TxGroup;

import org.apache.commons.lang3.StringUtils;
import util.SBException;
import util.process.ModelProcess;

// Provides various methods to check for and obtain (but NOT 
// execute) manipulations of Chart objects (e.g., Charts, 
// PanelTemplates, CorrelationTemplates, TxGroup/Set's).
public class ChartManager {

    final SBdb sbdb;

    public ModelProcess deleteCorrelationLinesLinkedToSurfaces(final List<Surface> surfaces) {
        if (surfaces.isEmpty()) {
            return ModelProcess.emptyProcess();
        }

        return new ModelProcess() {
            // Only affected templates with lines to delete
            private final List<ModelProcess> affectedTemplateProcesses
                    = new LinkedList<>();

            @Override
            public void doDatabaseProcess() throws SQLException {

                // Compile surface IDs for sql
                List<Integer> surfaceIDs = new LinkedList<>();
                for (Surface surface : surfaces) {
                    surfaceIDs.add(surface.getSurfaceID());
                }

                // Create template objects for affected templates
                List<CorrelationTemplate> affectedCorrTemplates = new LinkedList<>();
                try (Statement stmt = sbdb.getDatabase().createStatement()) {

                    String sql = "SELECT corrsch_id from "
                            + sbdb.DBTableName("CHTLN_SURFACE") + " l"
                            + " WHERE l.surface_id in("
                            + StringUtils.join(surfaceIDs, ",") + ")"
                            + " GROUP BY corrsch_id";
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        affectedCorrTemplates.add(getCorrTemplate(
                                rs.getInt("corrsch_id")));
                    }

                    for (CorrelationTemplate templ : affectedCorrTemplates) {
                        ModelProcess templProcess
                                = templ.deleteLinesLinkedToSurfaces(surfaces, sbdb, stmt);
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }
                }

            }

            @Override
            public void doModelProcess() {
                for (ModelProcess p : affectedTemplateProcesses) {
                    p.doModelProcess();
                }
            }
        };
    }

    public boolean checkDeleteTxGroup(final int groupID)
            throws SQLException {
        String sql = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID
                + " OR exclude_grp_id=" + groupID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                return nInnerPanels <= 0;
            }
        }
        throw new IllegalStateException("No result set");
    }

    public List<PanelTemplate> getTxGroupPanels(final int groupID)
            throws SQLException, SBException {
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID
                + " OR exclude_grp_id=" + groupID
                + " GROUP BY panel_id";
        HashSet<Integer> ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("panel_id"));
            }
        }
        return getPanelTemplates(ids);
    }

    public List<PanelTemplate> getTxGroupSetPanels(final int groupSetID)
            throws SQLException, SBException {
        // First get inner panels
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grpset_id=" + groupSetID
                + " GROUP BY panel_id";
        HashSet<Integer> ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("panel_id"));
            }
            // Then grouptable header panels
            sql = "SELECT panel_id from "
                    + sbdb.DBTableName("CHTPANL")
                    + " WHERE grpset_id=" + groupSetID
                    + " GROUP BY panel_id";
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
                ids.add(rs2.getInt("panel_id"));
            }
        }
        return getPanelTemplates(ids);

    }

    public List<TxGroup> getTxGroupsNotInCharts() throws SQLException {
        String sql = "SELECT grp_id FROM "
                + sbdb.DBTableName("TXGROUP")
                + " WHERE grp_id NOT IN (SELECT grp_id FROM "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grp_id IS NOT NULL) "
                + "AND grp_id NOT IN (SELECT highlight_grp_id FROM "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE highlight_grp_id IS NOT NULL) "
                + "AND grp_id NOT IN (SELECT grp_id from "
                + sbdb.DBTableName("SETMBR") + " WHERE grpset_id IN"
                + " (SELECT grpset_id FROM "
                + sbdb.DBTableName("CHTPANL") + ")) "
                + "AND grp_id NOT IN (SELECT grp_id from "
                + sbdb.DBTableName("SETMBR")
                + " WHERE grpset_id IN"
                + " (SELECT grpset_id FROM " + sbdb.DBTableName("CHTPANLMBR") + "))";

        HashSet<Integer> ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("grp_id"));
            }
        }
        List<TxGroup> list = new LinkedList<>();
        for (Integer i : ids) {
            list.add(sbdb.getTxGroup(i));
        }
        Collections.sort(list);
        return list;
    }

    private List<PanelTemplate> getPanelTemplates(
            final Collection<Integer> panelIDs)
            throws SQLException, SBException {
        List<PanelTemplate> panels = new LinkedList<>();
        for (Integer id : panelIDs) {
            panels.add(getPanelTemplate(id));
        }

        return panels;
    }

    public boolean checkDeleteTxGroupSet(final int groupSetID)
            throws SQLException {
        // Both "Inner" panel templates and standalone panels must be 
        // unassigned to this group set
        String sql = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grpset_id=" + groupSetID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                if (nInnerPanels > 0) {
                    return false;
                }
            }
            sql = "SELECT COUNT(panel_id) as c from "
                    + sbdb.DBTableName("CHTPANL")
                    + " WHERE grpset_id=" + groupSetID;
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs2.next()) {
                int nPanels = rs2.getInt("c");
                return nPanels <= 0;
            }
        }
        return true;

    }

    public boolean checkTxGroupProjChange(int groupID, int newProjID)
            throws SQLException {
        assert newProjID != 0;
        String sql = "SELECT COUNT(p.panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR") + " m, "
                + sbdb.DBTableName("CHTPANL") + " p"
                + " WHERE (m.grp_id=" + groupID
                + " OR m.highlight_grp_id=" + groupID + ") "
                + " AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                return nInnerPanels <= 0;
            }
        }
        throw new IllegalStateException("No result set");
    }

    public boolean checkTxGroupSetProjChange(int groupSetID, int newProjID)
            throws SQLException {
        assert newProjID != 0;
        // First check panels that have a different proj id
        String sql = "SELECT COUNT(m.panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR") + " m, "
                + sbdb.DBTableName("CHTPANL") + " p"
                + " WHERE m.grpset_id=" + groupSetID
                + "  AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                if (rs.getInt("c") > 0) {
                    return false;
                }
            }
            // Check for grouptable panel templates
            sql = "SELECT COUNT(panel_id) as c FROM "
                    + sbdb.DBTableName("CHTPANL")
                    + " WHERE grpset_id=" + groupSetID
                    + " AND proj_id<>" + newProjID;

            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs2.next()) {
                return rs2.getInt("c") <= 0;
            }
        }
        return true;

    }

    public static boolean checkDeleteIGDScheme(SBdb sbdb, int schID)
            throws SQLException {
        String[] sql = new String[10];

        sql[0] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE sch_id=" + schID;
        sql[1] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE sch_id=" + schID;
        sql[2] = "SELECT COUNT(chart_id) as c from "
                + sbdb.DBTableName("CHART")
                + " WHERE sch_id=" + schID;
        sql[3] = "SELECT COUNT (chart_id) as c from "
                + sbdb.DBTableName("CHTCORROCC_STD_UNIT")
                + " WHERE sch_id=" + schID;
        sql[4] = "SELECT COUNT(corrsch_id) as c from "
                + sbdb.DBTableName("CHTLN_UNIT") + " l, "
                + sbdb.DBTableName("IGD_DICT")
                + " d WHERE d.sch_id= " + schID
                + " AND l.igd_id=d.igd_id";
        sql[5] = "SELECT COUNT(corrsch_id) as c from "
                + sbdb.DBTableName("CHTLN_SURFACE") + " l, "
                + sbdb.DBTableName("SURFACE")
                + " s WHERE s.sch_id= " + schID
                + " AND l.surface_id=s.surface_id";
        sql[6] = "SELECT COUNT(block_id) as c from "
                + sbdb.DBTableName("CHTPREF_BLK")
                + " WHERE sch_id=" + schID;
        sql[7] = "SELECT COUNT(block_id) as c from "
                + sbdb.DBTableName("CHTPREF_SCH")
                + " WHERE sch_id=" + schID;
        // Lithostrat
        sql[8] = "SELECT COUNT(corrsch_id) as c from "
                + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l, "
                + sbdb.DBTableName("IGD_DICT_LSTRAT")
                + " d WHERE d.sch_id= " + schID
                + " AND l.unit_id=d.unit_id";

        sql[9] = "SELECT COUNT(block_id) as c from "
                + sbdb.DBTableName("CHTBLOCKMBR")
                + " WHERE sch_id=" + schID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String s : sql) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
                if (rs.next()) {
                    if (rs.getInt("c") > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static final class ChartOcc {

        public final Object type;
        public final Object what;
        public final String where;

        ChartOcc(Object type, Object what, String where) {
            this.type = type;
            this.what = what;
            this.where = where;
        }
    }

    public List<ChartOcc> getIGDSchemeUsages(int schID)
            throws SQLException, SBException {

        ArrayList<ChartOcc> list = new ArrayList<>();

        String[] sql = new String[9];

        sql[0] = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE sch_id=" + schID;

        sql[1] = "SELECT panel_id, panel_no from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE sch_id=" + schID;

        sql[2] = "SELECT chart_id from "
                + sbdb.DBTableName("CHART")
                + " WHERE sch_id=" + schID;

        sql[3] = "SELECT chart_id from "
                + sbdb.DBTableName("CHTCORROCC_STD_UNIT")
                + " WHERE sch_id=" + schID;

        sql[4] = "SELECT corrsch_id from "
                + sbdb.DBTableName("CHTLN_UNIT") + " l, "
                + sbdb.DBTableName("IGD_DICT")
                + " d WHERE d.sch_id= " + schID
                + " AND l.igd_id=d.igd_id "
                + "GROUP BY corrsch_id";

        sql[5] = "SELECT corrsch_id from "
                + sbdb.DBTableName("CHTLN_SURFACE") + " l, "
                + sbdb.DBTableName("SURFACE")
                + " s WHERE s.sch_id= " + schID
                + " AND l.surface_id=s.surface_id "
                + "GROUP BY corrsch_id";

        sql[6] = "SELECT p.block_id,u.abr as userAbr,i.well_name as well FROM "
                + sbdb.DBTableName("CHTPREF_BLK") + " p, "
                + sbdb.DBTableName("WELLS") + " i,"
                + sbdb.DBTableName("USERDEF") + " u "
                + "WHERE p.sch_id=" + schID
                + " AND p.well_id=i.well_id AND u.user_id=p.user_id";

        sql[7] = "SELECT p.block_id,u.abr as userAbr,p.location from "
                + sbdb.DBTableName("CHTPREF_SCH") + " p,"
                + sbdb.DBTableName("USERDEF") + " u  "
                + "WHERE p.sch_id=" + schID + " AND u.user_id=p.user_id";

        sql[8] = "SELECT b.block_id, b.parent_id, m.panel_no from "
                + sbdb.DBTableName("CHTBLOCKMBR") + " m, "
                + sbdb.DBTableName("CHTBLOCK") + " b"
                + " WHERE b.block_id=m.block_id and m.sch_id=" + schID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (int i = 0; i < sql.length; i++) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
                while (rs.next()) {
                    switch (i) {
                        case 0:
                        case 1:
                            PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
                            list.add(new ChartOcc(panel.getType(), panel,
                                    i == 0 ? "panel template" : "Header for inner panel"));
                            break;
                        case 2:
                            ChartTemplate chart = getChartTemplate(rs.getInt("chart_id"));
                            list.add(new ChartOcc("Chart", chart, "background colour scheme"));
                            break;
                        case 3:
                            ChartTemplate chart2 = getChartTemplate(rs.getInt("chart_id"));
                            list.add(new ChartOcc("Chart", chart2, "standard correlation"));
                            break;
                        case 4:
                        case 5:
                            CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
                            list.add(new ChartOcc(templ.getType(), templ,
                                    "correlation template" + (templ.getProjID() > 0
                                            ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
                            break;
                        case 6:
                            list.add(new ChartOcc(rs.getString("well"),
                                    "Chart tab for user " + rs.getString("userAbr"),
                                    "background colour scheme"));
                            break;
                        case 7:
                            String location = rs.getString("location");
                            switch (location) {
                                case "INTS":
                                    location = "Schemes & Interpreations";
                                    break;
                                case "TXDB":
                                    location = "Taxonomic Database";
                                    break;
                            }
                            list.add(new ChartOcc(location,
                                    "Scheme chart tab for user " + rs.getString("userAbr"),
                                    "background colour scheme"));
                            break;
                        case 8:
                            int parentID = rs.getInt("parent_id");
                            int blockID = parentID > 0 ? parentID : rs.getInt("block_id");
                            BlockTemplate block = getBlockTemplate(blockID);
                            String name = block.toString();
                            if (block.getProjID() > 0) {
                                name += " (" + sbdb.getProject(block.getProjID()) + ")";
                            }
                            list.add(new ChartOcc("Well Block", name,
                                    (parentID > 0 ? "Overridden " : "")
                                    + "panel number: " + (rs.getInt("panel_no") + 1)));
                            break;
                    }
                }
            }
        }
        return list;
    }

    public List<ChartOcc> getEnvSchemeUsages(final int envSchID)
            throws SQLException, SBException {

        ArrayList<ChartOcc> list = new ArrayList<>();
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE envsch_id=" + envSchID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
                list.add(new ChartOcc(panel.getType(), panel, "panel template"));
            }
        }
        return list;
    }

    public static boolean checkDeleteCmpStd(SBdb sbdb, int stdID)
            throws SQLException {
        String[] sql = new String[2];

        sql[0] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE std_id=" + stdID;

        sql[1] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE std_id=" + stdID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String s : sql) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
                if (rs.next()) {
                    if (rs.getInt("c") > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public List<ChartOcc> getCmpStdUsages(final int stdID)
            throws SQLException, SBException {

        ArrayList<ChartOcc> list = new ArrayList<>();
        String[] sql = new String[2];

        sql[0] = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE std_id=" + stdID;

        sql[1] = "SELECT panel_id, panel_no from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE std_id=" + stdID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (int i = 0; i < sql.length; i++) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
                while (rs.next()) {
                    switch (i) {
                        case 0:
                        case 1:
                            PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
                            list.add(new ChartOcc(panel.getType(), panel,
                                    i == 0 ? "panel template" : "Header for inner panel"));
                            break;
                    }
                }
            }
        }
        return list;
    }

    public List<ChartOcc> getIGDUnitUsages(final List<IGDUnitBase> units)
            throws SQLException {

        ArrayList<ChartOcc> list = new ArrayList<>();

        // First separate units by igd/lstrat units
        List<Integer> unitIDs = new LinkedList<>();
        List<Integer> lstratUnitIDs = new LinkedList<>();
        for (IGDUnitBase unit : units) {
            if (unit instanceof LithostratUnit) {
                lstratUnitIDs.add(unit.getUnitID());
            } else {
                unitIDs.add(unit.getUnitID());
            }
        }
        String[] queries = new String[2];

        if (!unitIDs.isEmpty()) {
            queries[0] = "SELECT corrsch_id from "
                    + sbdb.DBTableName("CHTLN_UNIT") + " l"
                    + " WHERE l.igd_id in("
                    + StringUtils.join(unitIDs, ",") + ")"
                    + " GROUP BY corrsch_id";
        }
        if (!lstratUnitIDs.isEmpty()) {
            queries[1] = "SELECT corrsch_id from "
                    + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l"
                    + " WHERE l.unit_id in("
                    + StringUtils.join(lstratUnitIDs, ",") + ") "
                    + "GROUP BY corrsch_id";

        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String sql : queries) {
                if (sql != null) {
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        CorrelationTemplate templ
                                = getCorrTemplate(rs.getInt("corrsch_id"));
                        list.add(new ChartOcc(templ.getType(), templ,
                                "correlation template" + (templ.getProjID() > 0
                                        ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
                    }
                }
            }
        }
        return list;
    }

}
