/*
 * Searches LEGACY_CHART, joined to WELLS, with optional filters bound as parameters in the order
 * they are added, and turns each row into a LegacyChart. A chart's panel rows are read only the
 * first time its id is seen. Later searches on the same instance return those same objects, so
 * table changes after the first read are not picked up.
 */
package ixtenix.legacy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model3.SBdb;

import util.SBException;

/**Finds legacy charts, keeping those already read.*/
public class LegacyChartCache {

    /**
     * One chart per chart id; nothing is ever removed.
     */
    private final Map<Integer, LegacyChart> cache = new HashMap<>();

    /**@param chartName name pattern (SQL like, case ignored), or null
     * @param wellName well name pattern, or null
     * @param type kind of chart, or null for all*/
    public List<LegacyChart> searchLegacyCharts(SBdb sbdb, String chartName, String wellName, LegacyChartType type)
        throws SQLException, SBException {
        // WHERE 1=1 lets every filter be appended with AND.
        String sql = "SELECT c.chart_id,c.descr,c.well_id,c.type,c.units,w.well_name FROM " + sbdb.DBTableName("LEGACY_CHART")
            + " c LEFT JOIN " + sbdb.DBTableName("WELLS") + " w ON w.well_id=c.well_id WHERE 1=1";
        List<String> args = new ArrayList<>();
        // Null or empty patterns add no filter; both the pattern and the column are upper-cased,
        // so matching ignores case.
        if (chartName != null && !chartName.isEmpty()) {
            sql += " AND ucase(c.descr) like ?";
            args.add(chartName.toUpperCase());
        }
        if (wellName != null && !wellName.isEmpty()) {
            sql += " AND ucase(w.well_name) like ?";
            args.add(wellName.toUpperCase());
        }
        if (type != null) {
            sql += " AND c.type=?";
            // The type column holds the enum constant's name.
            args.add(type.name());
        }
        List<LegacyChart> list = new ArrayList<>();
        try (PreparedStatement st = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql + " ORDER BY c.descr"))) {
            // Placeholders are 1-based and follow the order of the ? marks added above.
            for (int i = 0; i < args.size(); i++) {
                st.setString(i + 1, args.get(i));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                // A cached chart skips type parsing and panel loading.
                LegacyChart chart = cache.get(rs.getInt("chart_id"));
                if (chart == null) {
                    String t = rs.getString("type");
                    String units = rs.getString("units");
                    LegacyChartType ct;
                    try {
                        ct = LegacyChartType.valueOf(t);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        throw new SBException("Legacy chart " + rs.getInt("chart_id") + " has an unknown type: " + t);
                    }
                    // Missing or empty units default to 'M'; otherwise only the first character is
                    // kept.
                    chart = new LegacyChart(rs.getInt("chart_id"), rs.getString("descr"), rs.getInt("well_id"),
                        rs.getString("well_name"), ct, units == null || units.isEmpty() ? 'M' : units.charAt(0));
                    // Panels are loaded before caching, so if loading fails the chart is not
                    // cached and a later search reads it again.
                    loadPanels(sbdb, chart);
                    cache.put(chart.getID(), chart);
                }
                list.add(chart);
            }
        }
        return list;
    }

    /**Reads the chart's panel records: attributes '|'-separated, extra lines (more_atts) one per line.*/
    private static void loadPanels(SBdb sbdb, LegacyChart chart) throws SQLException {
        // Rows come in panel_no order, which gives the order of the chart's panel list.
        try (PreparedStatement st = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT sbtype,atts,more_atts FROM "
            + sbdb.DBTableName("LEGACY_CHART_PANEL") + " WHERE chart_id=? ORDER BY panel_no"))) {
            st.setInt(1, chart.getID());
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String atts = rs.getString("atts");
                String more = rs.getString("more_atts");
                // The -1 limit keeps empty fields so attribute positions hold: "a||" gives three.
                // Extra lines split on any line break and drop blank ones.
                chart.getPanels().add(new LegacyChart.Panel(rs.getInt("sbtype"),
                    atts == null ? new String[0] : atts.split("\\|", -1),
                    more == null ? List.of() : Arrays.stream(more.split("\\R")).filter(s -> !s.isBlank()).toList()));
            }
        }
    }
}
