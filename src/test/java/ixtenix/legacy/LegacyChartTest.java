/*
 * Tests conversion of legacy chart records into stored chart templates. db() builds a separate
 * in-memory H2 database for each test, holding one well, interpretation, scheme, log definition
 * and legacy chart, plus one panel record for each argument in order; atts() builds the attribute
 * strings and property() finds a panel property by its display name. Each test finds the legacy
 * chart through searchLegacyCharts, converts it with convertLegacyChart, and checks the result
 * through a fresh ChartManager or directly in the tables.
 */
package ixtenix.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ixtenix.TestDb;
import ixtenix.core.ChartManager;
import ixtenix.core.ChartTemplate;
import ixtenix.core.PanelOcc;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelType;
import model3.SBdb;
import util.SBException;

class LegacyChartTest {

    /** A legacy chart of well 1 with the panel records (sbtype, attributes with index=value pairs, more_atts). */
    static SBdb db(String name, Object[]... panels) throws Exception {
        // The name sets the in-memory database, so tests with different names never share rows.
        SBdb db = new SBdb("jdbc:h2:mem:legacy" + name, null);
        try (Statement st = db.getDatabase().createStatement()) {
            st.execute("INSERT INTO WELLS (well_id, well_name) VALUES (1, 'Well A')");
            st.execute("INSERT INTO INTERP (interp_id, descr) VALUES (1, 'Standard')");
            st.execute("INSERT INTO IGD_SCHEME (sch_id, name, igd_type) VALUES (5, 'Chrono', 3)");
            st.execute("INSERT INTO LOGDEF (abr, title) VALUES ('GR', 'Gamma ray')");
            st.execute("INSERT INTO LEGACY_CHART VALUES (1, 'Old chart', 1, 'WELL', NULL)");
            for (int i = 0; i < panels.length; i++) {
                // Record i gets panel number i from argument order; a third element is quoted as
                // more_atts, otherwise more_atts is NULL; values go into the SQL as they are, so
                // they must not contain quotes.
                st.execute("INSERT INTO LEGACY_CHART_PANEL VALUES (1, " + i + ", " + panels[i][0] + ", '" + panels[i][1] + "', "
                        + (panels[i].length > 2 ? "'" + panels[i][2] + "'" : "NULL") + ")");
            }
        }
        db.commit();
        return db;
    }

    /** n '|'-separated attributes, "0" but for the index=value pairs kv. */
    static String atts(int n, Object... kv) {
        String[] a = new String[n];
        Arrays.fill(a, "0");
        for (int i = 0; i < kv.length; i += 2) {
            // kv holds index and value pairs, for example atts(4, 1, "x") gives "0|x|0|0"; an
            // index that is not an Integer or lies outside 0..n-1 throws.
            a[(Integer) kv[i]] = String.valueOf(kv[i + 1]);
        }
        return String.join("|", a);
    }

    static Object property(PanelProperties p, String name) {
        for (int i = 0; i < p.getnProps(); i++) {
            if (p.getPropertyName(i).equals(name)) {
                return p.getProperty(i);
            }
        }
        // Fails the test when the panel has no property with that name.
        throw new AssertionError("no property " + name);
    }

    @Test
    void convertedTemplateCarriesTheLegacySettings() throws Exception {
        String[] taxa = new String[53]; // samples column left, column width 12 mm, colour 200,0,0
        Arrays.fill(taxa, "0");
        taxa[0] = "1";
        taxa[3] = "A";
        taxa[11] = "12";
        taxa[12] = "200";
        // Records of types 1, 14, 6, 18 and 8, in that order, become the SCALE, MICRO, CHRONOZONE,
        // WLOG and SQPICK panels asserted below; the comma-joined taxa array is attribute 12 of
        // the type 14 record.
        SBdb db = db("settings",
                new Object[]{1, atts(20, 4, 30)},
                new Object[]{14, atts(31, 12, String.join(",", taxa), 14, "M", 19, "")},
                new Object[]{6, atts(30, 12, 25, 18, 1, 29, 5)},
                new Object[]{18, atts(20, 4, 40, 16, 100), atts(14, 13, "GR")},
                new Object[]{8, atts(20, 16, 1)});
        ChartManager cm = new ChartManager(db);
        // "old%" and "well a" find 'Old chart' on 'Well A', so the search ignores case and applies
        // % as a wildcard.
        List<LegacyChart> found = cm.searchLegacyCharts("old%", "well a", null);
        ChartTemplate ct = (ChartTemplate) cm.convertLegacyChart(found.get(0), LegacyChartPanelOption.NEW, 0);
        db.commit();

        // A new manager, so every value below comes from the stored rows.
        ChartManager back = new ChartManager(db); // read back from the database
        ChartTemplate.BlockOcc bo = back.getLoadChartTemplate(ct.getID()).getBlocks().get(0);
        assertEquals(1, bo.getWellID());
        assertEquals(1, bo.getInterpID());
        assertNull(bo.getProps()); // the block takes its range and scale from the well
        List<PanelProperties> p = new ArrayList<>();
        for (PanelOcc o : back.getBlockTemplate(bo.getBlockID()).getPanels()) {
            p.add(back.getPanelTemplate(o.getPanelID()).getProperties());
        }
        assertEquals(List.of(PanelType.SCALE, PanelType.MICRO, PanelType.CHRONOZONE, PanelType.WLOG, PanelType.SQPICK),
                p.stream().map(PanelProperties::getPanelType).toList());
        assertEquals(30f, property(p.get(0), "Width"));
        // The taxon settings are checked on the group's last inner panel.
        PanelProperties taxon = ((PanelTaxonGroupProperties) p.get(1)).getInnerPanels().getLast().getProperties();
        assertEquals(12f, property(taxon, "Default column width (mm)"));
        assertEquals(new Color(200, 0, 0), property(taxon, "Default colour"));
        // Scheme 5 is the only scheme db() inserts.
        assertEquals(5, p.get(2).getIGDSchemeID());
        assertEquals(25f, property(p.get(2), "Column width"));
        assertEquals(Set.of("GR"), p.get(3).getLogDefs().keySet());
        // no legacy settings for sequence stratigraphy: the type's defaults
        assertEquals(new PanelPropertiesBuilder(PanelType.SQPICK, null).build(db, back.getShapeStoreService()).getPropertiesString(),
                p.get(4).getPropertiesString());
    }

    @Test
    void aWellChartConvertedIntoAProjectBringsItsWellAndIsDrawn() throws Exception {
        SBdb db = db("project", new Object[]{1, atts(20, 4, 30)});
        db.getDatabase().createStatement().executeUpdate("INSERT INTO PROJECT VALUES (7, 'North Sea')");
        ChartManager cm = new ChartManager(db);
        ChartTemplate ct = (ChartTemplate) cm.convertLegacyChart(cm.searchLegacyCharts("Old chart", "Well A", null).get(0),
            LegacyChartPanelOption.NEW, 7);
        db.commit();
        assertEquals(1, TestDb.chart(db, new ChartManager(db), ct.getID()).getBlocks().size());
    }

    @Test
    void recordOfUnknownTypeIsReportedNotStored() throws Exception {
        // The second record has type 99, which no conversion handles.
        SBdb db = db("unknown", new Object[]{1, atts(20, 4, 30)}, new Object[]{99, atts(20)});
        ChartManager cm = new ChartManager(db);
        SBException e = assertThrows(SBException.class,
                () -> cm.convertLegacyChart(cm.searchLegacyCharts("Old chart", null, null).get(0), LegacyChartPanelOption.NEW, 0));
        // Records are numbered from 1 in the message, so the second record is #2.
        assertTrue(e.getMessage().contains("#2 (type 99)"), e.getMessage());
        // The exception carries the template converted so far, whose block holds only the scale
        // panel.
        List<PanelOcc> panels = cm.getBlockTemplate(((ChartTemplate) e.getData()).getBlocks().get(0).getBlockID()).getPanels();
        assertEquals(1, panels.size());
        // Exactly one stored panel row, the SCALE one, so the failed record left nothing in
        // CHTPANL.
        try (ResultSet rs = db.getDatabase().createStatement().executeQuery("SELECT type FROM CHTPANL")) {
            assertTrue(rs.next());
            assertEquals("SCALE", rs.getString(1));
            assertFalse(rs.next());
        }
    }
}
