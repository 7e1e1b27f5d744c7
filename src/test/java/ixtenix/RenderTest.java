/*
 * Imports the README example once into an in-memory H2 database and runs the start's render and
 * charts commands on it, checking PNG pixels, PDF text, HTML rows and the charts listing. For the
 * PNG, the test builds the same chart with TestDb.chart to learn each panel's origin and width in
 * millimetres. It then reads one pixel row per depth and looks for the expected colours, allowing
 * for the translucent watermark. All tests share the database and the temp directory, so each
 * writes its own output file, and the Delta-9 well one test adds stays in place afterwards.
 */
package ixtenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartManager;
import ixtenix.panel.PanelEnv;
import ixtenix.panel.PanelIntLith;
import ixtenix.panel.PanelTaxonGroup;
import ixtenix.panel.PanelWellDepthAge;
import ixtenix.panel.PanelWirelineLog;
import ixtenix.panel.SBPanel;
import model3.SBdb;
import util.SBException;

/** The start's render and charts commands on the example imported into a fresh database. */
class RenderTest {

    /**
     * Main.run is handed this URL rather than db, so the commands reach the same named in-memory
     * database that importExample filled.
     */
    static final String URL = "jdbc:h2:mem:render";

    @TempDir
    static Path tmp;
    /**
     * Held for the whole class because an H2 in-memory database lasts only while some connection
     * to it is open, which keeps the imported example alive between the commands' runs.
     */
    static SBdb db;

    @BeforeAll
    static void importExample() throws Exception {
        db = new SBdb(URL, null);
        Main.importXML(db, new ChartManager(db), XmlTest.EXAMPLE, 0);
    }

    /**
     * Runs the render command on a chart and a well given by name and writes into tmp. The tests
     * read the result back as PNG, PDF or HTML according to out's extension.
     */
    static File render(String chart, String well, String out) throws Exception {
        File f = tmp.resolve(out).toFile();
        Main.run(new String[] {"--db", URL, "render", chart, well, f.getPath()});
        return f;
    }

    @Test
    void pngShowsEachPanelsDataUnderTheDemoWatermark() throws Exception {
        BufferedImage img = ImageIO.read(render("Well summary", "Alpha-1", "a.png"));
        ChartManager cm = new ChartManager(db); // the chart render drew, to find where its panels are
        Chart chart = TestDb.chart(db, cm, Main.findChart(cm, "Well summary"), "Alpha-1");
        WellBlock block = (WellBlock) chart.getChartBlocks().stream().filter(WellBlock.class::isInstance).findFirst().orElseThrow();
        // px is pixels per millimetre, the image width over the chart's width in mm, and every mm
        // position below is multiplied by it.
        Rows rows = new Rows(img, chart, block, img.getWidth() / chart.getMMwidth());

        // gamma ray 95 API at 1100 m, on a 0-150 scale, in the log's colour
        int[] log = rows.across(PanelWirelineLog.class, 1100);
        // The leftmost green pixel marks the trace. As a fraction of the panel's pixel width it
        // should be 95/150 ≈ 0.633, within 0.05.
        assertEquals(95 / 150f, (float) first(log, new Color(0, 128, 0), 0) / log.length, 0.05f, "gamma ray trace");
        // interval lithology: sandstone 1150-1250 m, limestone 1250-1350 m
        assertTrue(shows(rows.across(PanelIntLith.class, 1200), new Color(255, 230, 120)), "sandstone");
        assertTrue(shows(rows.across(PanelIntLith.class, 1300), new Color(170, 210, 255)), "limestone");
        // environments: inner to outer shelf from 1010 to 1210 m, none below the last interval
        int[] env = rows.across(PanelEnv.class, 1110);
        assertTrue(shows(env, new Color(200, 255, 200)) && shows(env, new Color(120, 220, 120)), "inner and outer shelf");
        assertFalse(shows(rows.across(PanelEnv.class, 1580), new Color(120, 220, 120)), "no environment");
        // taxon counts at the samples only
        assertTrue(shows(rows.across(PanelTaxonGroup.class, 1110), Color.RED), "counts");
        assertFalse(shows(rows.across(PanelTaxonGroup.class, 1060), Color.RED), "no sample");
        // age model: 1150 m is 4.25 Ma, 45 mm into an age axis of 20 mm/Ma from 2 Ma
        int[] da = rows.across(PanelWellDepthAge.class, 1150);
        // The search starts round(px) pixels in, about one millimetre. The curve's pixel x over px
        // gives mm: (4.25 − 2) × 20 = 45 mm, within 1.5 mm.
        assertEquals(45, first(da, Color.BLACK, Math.round(rows.px)) / rows.px, 1.5, "age model curve"); // past the panel's frame
        // the watermark: "DEMO" in light grey over a large part of the chart
        int[] all = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        // More than a twentieth of all the image's pixels must lie within near's tolerance of
        // light grey.
        assertTrue(Arrays.stream(all).filter(p -> near(p, new Color(230, 230, 230))).count() > all.length / 20, "watermark");
    }

    /** Pixel rows across the panels of a well block, at a depth. */
    record Rows(BufferedImage img, Chart chart, WellBlock block, float px) {
        /**
         * Takes the block's first panel of the given class, its origin in mm and its width from
         * the block's properties. It reads one row of w pixels at the origin's y plus the depth
         * scaled to mm by the block, and throws if the block has no such panel.
         */
        int[] across(Class<? extends SBPanel> type, float depth) {
            SBPanel p = block.getPanels().stream().filter(type::isInstance).findFirst().orElseThrow();
            Point2D.Float o = chart.getMmPanelOrigin(p, Chart.Mode.NORMAL, Chart.Mode.NORMAL, 0);
            int x = Math.round(o.x * px), w = Math.round(p.getWidth(block.getProp()) * px);
            return img.getRGB(x, Math.round((o.y + block.scaleDepth(depth)) * px), w, 1, null, 0, w);
        }
    }

    /** Whether a pixel of the row has colour c, or c under the translucent watermark. */
    static boolean shows(int[] row, Color c) {
        return first(row, c, 0) >= 0;
    }

    /** The first pixel of the row from i on that shows colour c, -1 if none. */
    static int first(int[] row, Color c, int i) {
        // under is c seen through grey 192 at 100/255 opacity, with each channel moved 100/255 of
        // the way to 192. In integer arithmetic green (0,128,0) becomes (75,153,75).
        Color under = new Color(c.getRed() + (192 - c.getRed()) * 100 / 255, c.getGreen() + (192 - c.getGreen()) * 100 / 255,
            c.getBlue() + (192 - c.getBlue()) * 100 / 255);
        for (; i < row.length; i++) {
            if (near(row[i], c) || near(row[i], under)) {
                return i;
            }
        }
        return -1;
    }

    static boolean near(int rgb, Color c) {
        Color p = new Color(rgb);
        // Colours match when the summed absolute channel differences are under 12. So (75,153,75)
        // and (80,150,78) match: 5 + 3 + 3 = 11.
        return Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 12;
    }

    @Test
    void pdfCarriesTheChartsText() throws Exception {
        try (PDDocument pdf = Loader.loadPDF(render("Well summary", "Alpha-1", "a.pdf"))) {
            String text = new PDFTextStripper().getText(pdf);
            for (String s : List.of("Alpha-1", "Template: Well summary", "Top Globorotalia menardii", "Rich planktonic assemblage", "DEMO")) {
                assertTrue(text.contains(s), s);
            }
        }
    }

    @Test
    void htmlCarriesTheSampleTable() throws Exception {
        String html = Files.readString(render("Well summary", "Alpha-1", "a.html").toPath());
        assertTrue(html.contains("<title>Well summary: Alpha-1</title>"), html);
        assertTrue(html.contains("<tr><td>Cutting 1110.00m</td><td>Top Globorotalia menardii</td></tr>"), html);
    }

    @Test
    void chartsListsTheTemplates() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // stdout is swapped for a buffer to capture the listing, and the finally block puts it
        // back even if run throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Main.run(new String[] {"--db", URL, "charts"});
        } finally {
            System.setOut(out);
        }
        // Expects exactly one line: the template's id, a tab, then its name.
        assertEquals(List.of(Main.findChart(new ChartManager(db), "Well summary") + "\tWell summary"), buf.toString().lines().toList());
    }

    @Test
    void aWellWithNoInterpretationIsDrawnWithTheChartsEmptyOne() throws Exception {
        try (Statement st = db.getDatabase().createStatement()) {
            st.executeUpdate("INSERT INTO WELLS (well_id, well_name) VALUES (90, 'Delta-9')");
            st.executeUpdate("INSERT INTO SAMPLE (sample_id, well_id, \"TOP\", base, type) VALUES (901, 90, 1000, 1010, 'CU'), "
                + "(902, 90, 1200, 1210, 'CU')");
        }
        // Committed so the new rows are visible to the render command, which reaches the database
        // through URL and not through db.
        db.commit();
        // Delta-9 has samples but no interpretation, yet its sample table still shows a cutting
        // row.
        assertTrue(Files.readString(render("Well summary", "Delta-9", "d.html").toPath()).contains("<td>Cutting 1210.00m</td>"));
    }

    @Test
    void aMissingChartOrWellIsAnError() {
        // Both lookups fail inside Main.run, and the SBException reaches the test through render.
        assertEquals("no chart template Nope", assertThrows(SBException.class, () -> render("Nope", "Alpha-1", "x.png")).getMessage());
        assertEquals("no well Nope", assertThrows(SBException.class, () -> render("Well summary", "Nope", "x.png")).getMessage());
    }
}
