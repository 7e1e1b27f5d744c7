/*
 * Round-trips the XML chart-and-data format through in-memory H2 databases and checks what
 * survives. One test imports an example file into one database, exports it, imports the export
 * into a second database, and compares the chart structure and each well's data as sorted text
 * built by charts and data. Another parses the same file into a standalone workspace, links the
 * workspace to a stored database and copies the charts once per panel store option. The last two
 * tests check that import adds missing users and taxa but links a taxon already present, and that
 * a malformed element is reported while the rest still loads.
 */
package ixtenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtenix.core.ChartManager;
import ixtenix.core.ChartManager.PANEL_STORE_OPTION;
import ixtenix.core.ChartTemplate;
import ixtenix.core.PanelOcc;
import ixtenix.core.TemplateDescr;
import model3.IGDIntervalZone;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Well;
import model3.WellInterp;
import util.SBException;

class XmlTest {

    /**
     * The path is relative, so it resolves against the working directory and the tests expect to
     * run from the project root.
     */
    static final File EXAMPLE = new File("examples/well-summary.xml");

    /**
     * JUnit creates this directory for each test and removes it afterwards, so the exported file
     * never outlives the run.
     */
    @TempDir
    Path tmp;

    /**
     * Each name gives a separate in-memory H2 database that lives only in this JVM, so the two
     * sides of the round trip never share tables.
     */
    static SBdb db(String name) throws Exception {
        return new SBdb("jdbc:h2:mem:xml" + name, null);
    }

    @Test
    void exportThenImportGivesBackTheChartsAndTheDataTheyDraw() throws Exception {
        SBdb a = db("a"), b = db("b");
        Main.importXML(a, new ChartManager(a), EXAMPLE, 0);
        File out = tmp.resolve("out.xml").toFile();
        // The export uses a new manager over database a, so it writes what was stored by the
        // import, not what the importing manager held in memory.
        Main.exportXML(a, new ChartManager(a), out);
        Main.importXML(b, new ChartManager(b), out, 0);
        // List equality also compares order, so both databases must list the charts and their
        // blocks in the same sequence.
        assertEquals(charts(a), charts(b));
        for (String well : List.of("Alpha-1", "Bravo-1")) {
            assertEquals(data(a, well), data(b, well));
        }
        // Equality alone would pass if both sides lost the same data, so one concrete line is
        // checked too: data writes " ? " between unit and depths only for a zone whose isQUzone is
        // true. The second argument prints the whole dump if the check fails.
        assertTrue(data(b, "Bravo-1").contains("N18 ? 1260.0-1360.0"), data(b, "Bravo-1"));
    }

    /** Each chart: name, then per block its template's panels (type and name) and the block properties. */
    static List<String> charts(SBdb db) throws Exception {
        // A new manager reads the templates from the database instead of reusing anything cached
        // during the import.
        ChartManager cm = new ChartManager(db);
        List<String> l = new ArrayList<>();
        for (TemplateDescr t : cm.searchChartHeaders(null, null, null, false, null, null, null, null, null)) {
            l.add(t.getName());
            for (ChartTemplate.BlockOcc b : cm.getLoadChartTemplate(t.getID()).getBlocks()) {
                for (PanelOcc o : cm.getBlockTemplate(b.getBlockID()).getPanels()) {
                    // Panels are identified by type and name rather than id, because ids differ
                    // between the two databases.
                    l.add(cm.getPanelTemplate(o.getPanelID()).getType() + " " + cm.getPanelTemplate(o.getPanelID()).getName());
                }
                l.add(b.getProps());
            }
        }
        return l;
    }

    /** What the model loads of a well: samples with lithology and occurrences, lithology intervals, curves, interp data. */
    static String data(SBdb db, String name) throws Exception {
        // findWell turns the name into an id. loadAnalyses is called before the samples are read,
        // so their lithology and details are present.
        Well w = db.getWell(Main.findWell(db, name));
        w.loadAnalyses();
        List<String> l = new ArrayList<>();
        for (Sample s : w.getSamples()) {
            l.add(s.getDepth() + " " + s.getType() + " " + s.getLithology().getLithology());
            for (Smpdtl d : s.getSmpdtls()) {
                // Occurrences come unsorted, which is harmless because the whole list is sorted
                // before joining.
                d.getOccurUnsorted().forEach(o -> l.add(o.getTaxon() + " " + o.getTotalCount() + " " + o.getSituation()));
            }
        }
        w.getLithIntervals().forEach(i -> l.add(i.getTopDepth() + "-" + i.getBaseDepth()));
        w.getCurveService().getCurves().forEach(c -> l.add(c.getAbr() + c.getTrace()));
        // loadInterps fills the list that getInterpIterator walks. Each interpretation then needs
        // loadInterp before its LOC nodes, zones, events and picks are read.
        w.loadInterps();
        // The method reference turns getInterpIterator into an Iterable for the for-each loop; the
        // well is asked for a fresh iterator when the loop starts.
        for (WellInterp wi : (Iterable<WellInterp>) w::getInterpIterator) {
            w.loadInterp(wi);
            l.add(wi.getHeader().getDescription() + " " + wi.getLOC().getNodes().stream().map(n -> n.getDepth() + ":" + n.getAge()).toList());
            // Only the interval-zone lists of types 3 and 4 are compared.
            for (int type : new int[] {3, 4}) {
                for (IGDIntervalZone z : wi.getIGDList(type)) {
                    // The zone's upper unit id is resolved to a name through its scheme. This
                    // yields lines such as the one asserted in the round-trip test.
                    l.add(db.getIGDScheme(z.getSchID()).findUnitBase(z.getUppZone()).getName() + (z.isQUzone() ? " ? " : " ")
                        + z.getTopSample().getDepth() + "-" + z.getBaseSample().getDepth());
                }
            }
            wi.getEvents().forEach(e -> l.add(e.getEvent().getName() + " " + e.getTypeObj() + " " + e.getSample().getDepth()));
            wi.getEnvs().forEach(e -> l.add(e.getUp() + "/" + e.getLp() + " " + e.getTopSample().getDepth()));
            wi.getSQPicks().forEach(p -> l.add(p.getSurface().getName() + " " + p.getSample().getDepth() + " " + p.getBndInt()));
            wi.getIntcoms(10).forEach(c -> l.add(c.getComments()));
        }
        // Sorting makes the text independent of load order, while duplicate lines are still kept
        // and counted.
        Collections.sort(l);
        return String.join("\n", l);
    }

    @Test
    void copyToDbStoresThePanelsAsTheOptionSays() throws Exception {
        SBdb db = db("options");
        ChartManager cm = new ChartManager(db);
        Main.importXML(db, cm, EXAMPLE, 0);
        // The panel ids of the first import are the reference that each copied chart's panels are
        // compared against.
        List<Integer> first = wellPanels(cm, "Well summary");
        for (PANEL_STORE_OPTION option : PANEL_STORE_OPTION.values()) {
            // An SBdb built without a URL serves as a workspace. It receives the parsed XML before
            // anything is copied into the stored database.
            SBdb ws = new SBdb();
            ChartManager wsCM = new ChartManager(ws);
            // Parse errors are collected in the fresh list and not checked here.
            wsCM.parseXMLDocument(new SAXBuilder().build(EXAMPLE), new HashSet<>(), null, "", 0, new ArrayList<>());
            // The workspace must be linked to the stored database before copyToDb copies from wsCM
            // into cm.
            ws.linkToDatabase(db, 0);
            ChartManager.copyToDb(wsCM, cm, 0, option);
            // One copy is made per option in ordinal order, and the test expects the nth copy to
            // be named with suffix (n). For example, the option with ordinal 0 produces "Well
            // summary (1)".
            List<Integer> panels = wellPanels(cm, "Well summary (" + (option.ordinal() + 1) + ")");
            Set<Boolean> visible = new HashSet<>();
            for (int id : panels) {
                visible.add(cm.getPanelTemplate(id).isVisible());
            }
            // SIMILAR reuses the stored panels, but for the depth/age plot: its member block is a new copy
            assertEquals(option == PANEL_STORE_OPTION.SIMILAR ? panels.size() - 1 : 0, panels.stream().filter(first::contains).count(),
                option.name());
            // A one-element set means all copied panels have the same visibility: hidden under
            // DECOUPLE and visible under every other option.
            assertEquals(Set.of(option != PANEL_STORE_OPTION.DECOUPLE), visible, option.name());
        }
    }

    /** The panel ids of the well block of a chart. */
    static List<Integer> wellPanels(ChartManager cm, String chart) throws Exception {
        ChartTemplate t = cm.getLoadChartTemplate(Main.findChart(cm, chart));
        // The block at index 1 is taken as the well block of the example chart.
        return cm.getBlockTemplate(t.getBlocks().get(1).getBlockID()).getPanelIDs();
    }

    @Test
    void importAddsTheUserAndTaxaTheDatabaseLacksAndLinksThoseItHas() throws Exception {
        SBdb db = db("link");
        // Genus 40 and taxon universa 50 are written directly before the import, so the import
        // finds a taxon to match.
        try (var st = db.getDatabase().createStatement()) {
            st.executeUpdate("INSERT INTO GENUS (gen_id, genus) VALUES (40, 'Orbulina')");
            st.executeUpdate("INSERT INTO TAXON (spec_id, gen_id, species) VALUES (50, 40, 'universa')");
        }
        db.commit();
        Main.importXML(db, new ChartManager(db), EXAMPLE, 0);
        Well w = db.getWell(Main.findWell(db, "Alpha-1"));
        w.loadAnalyses();
        // The first detail of the first sample carries both the analyst and the occurrences
        // checked below.
        Smpdtl d = w.getSamples().get(0).getSmpdtls().get(0);
        assertEquals(db.getUser("JS").getUsrID(), d.getHeader().getAnalystUsrid());
        // Universa is still a single row with id 50, which shows the import matched it instead of
        // inserting a duplicate.
        assertEquals(List.of(50), Main.findIDs(db, "SELECT spec_id FROM TAXON WHERE species='universa'")); // linked, not added
        // Peregrina was absent, so its id is looked up after the import. The occurrences must
        // point to it and to the existing taxon 50.
        assertEquals(Set.of(50, Main.findIDs(db, "SELECT spec_id FROM TAXON WHERE species='peregrina'").get(0)),
            d.getOccurUnsorted().stream().map(o -> o.getTaxon().getSpecID()).collect(Collectors.toSet()));
    }

    @Test
    void aBrokenElementIsReportedAndTheRestRead() throws Exception {
        // A workspace with no database behind it is enough to receive the parsed elements.
        SBdb ws = new SBdb();
        List<SBException> errors = new ArrayList<>();
        // The first Taxon has a non-numeric SpecID, so it cannot be read. The genus and the second
        // taxon are well formed.
        new ChartManager(ws).parseXMLDocument(new SAXBuilder().build(new StringReader("<StrataBugs><Genus GenID=\"1\" Name=\"Orbulina\"/>"
            + "<Taxon SpecID=\"one\" GenID=\"1\" Species=\"universa\"/><Taxon SpecID=\"2\" GenID=\"1\" Species=\"suturalis\"/></StrataBugs>")),
            new HashSet<>(), null, "broken.xml", 0, errors);
        // Exactly one error is recorded, and it names the Taxon element.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("Taxon"), errors.get(0).getMessage());
        // Taxon 2 being readable shows that parsing continued past the broken element.
        assertEquals("suturalis", ws.getTaxon(2).getSpecies());
    }
}
