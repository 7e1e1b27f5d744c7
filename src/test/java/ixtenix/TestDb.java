package ixtenix;

import java.io.File;
import java.util.List;

import ixtenix.core.Chart;
import ixtenix.core.ChartManager;
import model3.SBdb;

/** For tests of other packages: the README's example in a fresh database, and the start's ways to find rows and build charts. */
public final class TestDb {

    private TestDb() {
    }

    /** A fresh in-memory database holding examples/well-summary.xml, imported by the start. */
    public static SBdb example(String name) throws Exception {
        SBdb db = new SBdb("jdbc:h2:mem:" + name, null);
        Main.importXML(db, new ChartManager(db), XmlTest.EXAMPLE, 0);
        return db;
    }

    /** A fresh in-memory database holding an event of its own (id 40, so its ids are not db's) and db's charts with their data,
     * exported and imported by the start. */
    public static SBdb exported(SBdb db, String name) throws Exception {
        SBdb to = new SBdb("jdbc:h2:mem:" + name, null);
        to.getDatabase().createStatement().executeUpdate("INSERT INTO EVENTDIC (ev_id, name) VALUES (40, 'Other event')");
        File xml = File.createTempFile(name, ".xml");
        xml.deleteOnExit();
        Main.exportXML(db, new ChartManager(db), xml);
        Main.importXML(to, new ChartManager(to), xml, 0);
        return to;
    }

    /** The id of the row of table whose name column is key. */
    public static int id(SBdb db, String table, String id, String name, String key) throws Exception {
        return Main.findID(db, table, id, name, key, table);
    }

    /** The chart of a template with its data as render builds it (template well blocks left out), laid out. */
    public static Chart chart(SBdb db, ChartManager cm, int chartID) throws Exception {
        Chart chart = Main.buildChart(db, cm, chartID, List.of());
        chart.doLayout();
        return chart;
    }

    /** The chart of a template drawn for a well (by name) as render builds it, laid out. */
    public static Chart chart(SBdb db, ChartManager cm, int chartID, String well) throws Exception {
        Chart chart = Main.buildChart(db, cm, chartID, List.of(db.getWell(Main.findWell(db, well))));
        chart.doLayout();
        return chart;
    }
}
