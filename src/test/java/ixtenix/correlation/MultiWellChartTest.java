/*
 * Builds chart templates over well blocks in the "multiwell" example database, loads them as
 * charts, and checks the lines that join the same event or unit across blocks. It checks both the
 * computed line positions and the colours of pixels in an image drawn at PX pixels per mm. The
 * @BeforeAll method looks up the ids and stores the "Two wells" template, so every test depends on
 * it having run first. template() writes further templates into the same database, and chart()
 * reloads a chart by id, so saving and then reloading checks what the chart keeps. segment, y and
 * point turn line points and depths into chart millimetres, which pixel and assertOnLine then
 * sample in the image.
 */
package ixtenix.correlation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.stratadata.model3.event.EventType;

import ixtenix.TestDb;
import ixtenix.block.BlockProperties;
import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.BlockTemplateParent;
import ixtenix.core.Chart;
import ixtenix.core.ChartManager;
import ixtenix.core.ChartProperties;
import ixtenix.core.ChartStringCache;
import ixtenix.core.ChartTemplate;
import ixtenix.core.PanelOcc;
import ixtenix.core.TemplateFactory;
import ixtenix.graphics.SBGraphics;
import ixtenix.panel.PanelEvents;
import ixtenix.panel.PanelEventsProperties;
import ixtenix.panel.PanelTaxonGroup;
import ixtenix.panel.SBPanel;
import ixtenix.tag.ChartTag;
import model3.IGDIntervalZone.BoundaryType;
import model3.IGDUnitBase;
import model3.SBdb;

/** Charts of several well blocks on the example: correlation lines, datum, standard scopes, tags, hit tests, text search. */
class MultiWellChartTest {

    /**
     * Converts chart millimetres into image pixels in draw and pixel; for example, 10 mm lands on
     * pixel 40.
     */
    static final float PX = 4; // pixels per mm
    /**
     * Passed as both chart modes to drawing, hit tests and tooltips throughout.
     */
    static final Chart.Mode N = Chart.Mode.NORMAL;
    static final Color RED = new Color(255, 0, 0), BLUE = new Color(0, 0, 255);
    static SBdb db;
    /**
     * Ids looked up by name once in example(): block is the first well block template, tops the
     * event correlation template, and twoWells the chart template several tests reload.
     */
    static int alpha, bravo, interp, block, tops, e1, e2, plio, chrono, twoWells;

    @BeforeAll
    static void example() throws Exception {
        db = TestDb.example("multiwell");
        alpha = TestDb.id(db, "WELLS", "well_id", "well_name", "Alpha-1");
        bravo = TestDb.id(db, "WELLS", "well_id", "well_name", "Bravo-1");
        interp = TestDb.id(db, "INTERP", "interp_id", "descr", "Standard");
        e1 = TestDb.id(db, "EVENTDIC", "ev_id", "name", "Globorotalia menardii");
        e2 = TestDb.id(db, "EVENTDIC", "ev_id", "name", "Globorotalia margaritae");
        plio = TestDb.id(db, "IGD_DICT", "igd_id", "name", "Pliocene");
        chrono = TestDb.id(db, "IGD_SCHEME", "sch_id", "name", "Chronostratigraphy");
        ChartManager cm = new ChartManager(db);
        // Every block occurrence that template() adds uses this first well block template.
        block = cm.getBlocks(BlockType.WELL, null, true).get(0).getID();
        tops = cm.addCorrTemplate(CorrelationType.EVENT, "Tops", null, 0).getID();
        try (Statement st = db.getDatabase().createStatement()) {
            // Joins event e1 to the Tops template with 'TOP', which is why the tests expect a Tops
            // line named "E<e1>:TOP".
            st.executeUpdate("INSERT INTO CHTLN_EV VALUES (" + tops + "," + e1 + ",'TOP')");
        }
        db.commit();
        // the event template's line in red, the chronozone tops and bases in blue without labels
        twoWells = template("Two wells", null, List.of(new CorrStdOcc(CorrelationType.CHRONO, CorrelationScope.ALL,
            EnumSet.of(BoundaryType.TOP, BoundaryType.BASE), false, "|0.4|0,0,255|0", interp, chrono, 1, 100, true, false)),
            new int[] {alpha, 950, 1650}, new int[] {bravo, 950, 1650});
    }

    /** A stored chart template: the Tops correlation (datum or null) and the standard correlations over well blocks {well, top, base}. */
    static int template(String name, String datum, List<CorrStdOcc> stds, int[]... blocks) throws Exception {
        ChartManager cm = new ChartManager(db);
        // Each block string "MD|M|top|base|2000" shows measured depth in metres from top to base
        // at 1:2000; for example, {alpha, 950, 1650} shows Alpha-1 from 950 m to 1650 m.
        ChartTemplate t = new ChartTemplate(cm, 0, name, null, 0, 0, new ChartProperties().getProperties(), 0, null, null, null, 0);
        for (int[] b : blocks) {
            t.addOcc(new ChartTemplate.BlockOcc(block, b[0], 0, interp, "MD|M|" + b[1] + "|" + b[2] + "|2000", null));
        }
        // The Tops occurrence is always added, with colour 255,0,0, which is what the pixel checks
        // expect as RED; stds follow it, so the Tops correlation comes first in the chart's
        // correlations.
        t.addOcc(new CorrTemplateOcc(tops, interp, false, "|0.5|255,0,0|1", datum, 100, true, false));
        stds.forEach(t::addOcc);
        cm.addChartTemplate(t);
        return t.getID();
    }

    static Chart chart(int id) throws Exception {
        return TestDb.chart(db, new ChartManager(db), id);
    }

    /** The chart drawn at PX pixels per mm (no anti-aliasing), its strings noted in cache if not null. */
    static BufferedImage draw(Chart chart, ChartStringCache cache) {
        // Image size is the chart size in mm times PX, truncated to whole pixels.
        BufferedImage img = new BufferedImage((int) (chart.getMMwidth() * PX), (int) (chart.getMMheight() * PX), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        // A white background means any pixel the chart did not paint reads as Color.WHITE in the
        // assertions.
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // Scales drawing units so that one chart millimetre becomes PX pixels, which keeps drawn
        // positions in step with pixel().
        g.scale(PX / SBGraphics.scale, PX / SBGraphics.scale);
        SBGraphics sbg = new SBGraphics(g, null, false, false);
        sbg.setStringCache(cache);
        chart.draw(sbg, N, N);
        return img;
    }

    static Color pixel(BufferedImage img, double x, double y) {
        // Rounds to the nearest pixel; for example, x = 10.1 mm gives 40.4 and reads pixel 40.
        return new Color(img.getRGB((int) Math.round(x * PX), (int) Math.round(y * PX)));
    }

    /** The chart y of a measured depth in a well block, from the chart's layout and the block's scale. */
    static float y(Chart chart, ChartBlockBase b, float depth) {
        // Adds the block's top, its header height and the depth scaled into the block, so it works
        // only for well blocks (the cast fails otherwise).
        return chart.getBlockTopLeftPosition(b).y + b.getHeaderHeight(chart.getProperties()) + ((WellBlock) b).scaleDepth(depth);
    }

    /** The line's point in a block, by its datum string (E<ev>:TOP, U<unit>:BASE ...). */
    static CorrelationPoint point(ChartBlockBase b, CorrelationType type, String line) {
        // Takes the first point whose line has this datum string; orElseThrow fails the test when
        // the block shows no such line.
        return b.getCorrelationLines(type).stream().filter(p -> p.line().getDatumString().equals(line)).findFirst().orElseThrow();
    }

    /** {x1, y1, x2, y2}: the segment of a line from the right edge of the first block to the left edge of the second. */
    static float[] segment(Chart chart, CorrelationType type, String line) {
        // Only the first two blocks are used, so three-block charts need their own geometry, as in
        // the scopes test.
        ChartBlockBase a = chart.getBlocks().get(0), b = chart.getBlocks().get(1);
        float ha = chart.getBlockTopLeftPosition(a).y + a.getHeaderHeight(chart.getProperties());
        float hb = chart.getBlockTopLeftPosition(b).y + b.getHeaderHeight(chart.getProperties());
        // The point's ypos is relative to the area below the header, so the header offset of each
        // block is added before comparing with y().
        return new float[] {chart.getBlockTopLeftPosition(a).x + a.getWidth(chart.getProperties()), ha + point(a, type, line).ypos(),
            chart.getBlockTopLeftPosition(b).x, hb + point(b, type, line).ypos()};
    }

    static void assertOnLine(BufferedImage img, float[] s, Color c) {
        // Samples three interior points of the segment; with anti-aliasing off, each must match
        // the colour exactly.
        for (float t : new float[] {0.25f, 0.5f, 0.75f}) {
            assertEquals(c, pixel(img, s[0] + t * (s[2] - s[0]), s[1] + t * (s[3] - s[1])), "at " + t + " of the line");
        }
    }

    @Test
    void linesJoinTheSameEventAndUnitInBothWellsInTheirStyles() throws Exception {
        Chart chart = chart(twoWells);
        ChartBlockBase a = chart.getBlocks().get(0), b = chart.getBlocks().get(1);
        // Datum strings are built from database ids, "E<event id>:TOP" for event lines and "U<unit
        // id>:BASE" for unit boundaries.
        String menardii = "E" + e1 + ":TOP", plioBase = "U" + plio + ":BASE";
        // G. menardii top: cuttings at 1100-1110 m in Alpha-1, 1150-1160 m in Bravo-1; Pliocene base 1210 m and 1260 m
        assertEquals(List.of(1110.0, 1160.0), List.of(point(a, CorrelationType.EVENT, menardii).measuredDepth(),
            point(b, CorrelationType.EVENT, menardii).measuredDepth()));
        // ev comes from the red Tops template and unit from the blue standard chronostratigraphic
        // correlation in "Two wells".
        float[] ev = segment(chart, CorrelationType.EVENT, menardii), unit = segment(chart, CorrelationType.CHRONO, plioBase);
        assertEquals(y(chart, a, 1110), ev[1], 0.01);
        assertEquals(y(chart, b, 1160), ev[3], 0.01);
        assertEquals(y(chart, a, 1210), unit[1], 0.01);
        assertEquals(y(chart, b, 1260), unit[3], 0.01);
        BufferedImage img = draw(chart, null);
        assertOnLine(img, ev, RED);
        assertOnLine(img, unit, BLUE);
        // Twenty pixels (5 mm) below the middle of the red segment is still white, so the line is
        // drawn thin and not filled below.
        assertEquals(Color.WHITE, pixel(img, (ev[0] + ev[2]) / 2, (ev[1] + ev[3]) / 2 + 5), "below the line");
    }

    @Test
    void aBlockFindsALinesDepthOnlyWhereItShowsIt() throws Exception {
        Chart chart = chart(twoWells);
        WellBlock a = (WellBlock) chart.getBlocks().get(0);
        ChartProperties cp = chart.getProperties();
        CorrelationLine top = point(a, CorrelationType.EVENT, "E" + e1 + ":TOP").line();
        // With the events panels plotting tops, the first y position found is at the cuttings base
        // of 1110 m.
        assertEquals(1110.0, a.getYPos(top, true, false, cp, 100, true).iterator().next().measuredDepth());
        // Tops are switched off in every events panel of the block, after which getYPos returns
        // null for the same line.
        a.getPanels().stream().filter(PanelEvents.class::isInstance).forEach(p -> p.getProperties().setProperty(PanelEventsProperties.PROP_TOPS, false));
        assertNull(a.getYPos(top, true, false, cp, 100, true), "no visible panel plots tops");

        // a version that cannot be read falls back on the block's
        CorrelationLine base = point(a, CorrelationType.CHRONO, "U" + plio + ":BASE").line();
        CorrelationLine lost = new IGDUnitLine(CorrelationType.CHRONO, (IGDUnitBase) base.getObject(), BoundaryType.BASE, base.getStyle(), 999);
        // The depth still resolves to the 1210 m Pliocene base through the block's own
        // interpretation.
        assertEquals(1210.0, a.getYPos(lost, false, true, cp, 100, true).iterator().next().measuredDepth());

        // an age scale without an interpretation starts at the top
        a.setInterpID(999);
        a.getProp().scaleType = BlockProperties.ScaleType.AGE;
        // After the interpretation id and an age scale are set on the block, its top depth is 0.
        assertEquals(0f, a.getTopDepth());
    }

    @Test
    void aWellThatTurnsBackDrawsItsLinesInEachSection() throws Exception {
        // on a true vertical depth scale Alpha-1 turns back up from 1000 to 1050 m: three sections, G. menardii (1110 m) in the last
        ChartManager cm = new ChartManager(db);
        // A well block template holding only the depth scale panel, so the red line is the only
        // red drawn inside the block.
        BlockTemplateParent scale = TemplateFactory.newBlockTemplateFromResults(cm, 0, BlockType.WELL, "Scale only", null, 0, null, 0);
        scale.addPanel(new PanelOcc(TestDb.id(db, "CHTPANL", "panel_id", "descr", "Depth scale")));
        cm.addBlockTemplate(scale);
        try (Statement st = db.getDatabase().createStatement()) {
            // Rows for Alpha-1 pair 1000 with 1000 and then 1050 with 980, so the second value
            // falls while the first rises, which is the turn the test comment describes.
            st.executeUpdate("INSERT INTO TVD VALUES (" + alpha + ", 0, 0), (" + alpha + ", 1000, 1000), (" + alpha + ", 1050, 980), ("
                + alpha + ", 2000, 1930)");
        }
        db.commit();
        ChartTemplate t = new ChartTemplate(cm, 0, "Turning", null, 0, 0, new ChartProperties().getProperties(), 0, null, null, null, 0);
        // True vertical depth in metres from 900 m to 1700 m at 1:2000, on the scale-only block.
        t.addOcc(new ChartTemplate.BlockOcc(scale.getID(), alpha, 0, interp, "TVD|M|900|1700|2000", null));
        t.addOcc(new CorrTemplateOcc(tops, interp, false, "|0.5|255,0,0|1", null, 100, true, false));
        cm.addChartTemplate(t);
        Chart chart = chart(t.getID());
        ChartBlockBase a = chart.getBlocks().get(0);
        float x = chart.getBlockTopLeftPosition(a).x;
        // The y of the G. menardii top point the block reports, converted to chart millimetres.
        float y = chart.getBlockTopLeftPosition(a).y + a.getHeaderHeight(chart.getProperties()) + point(a, CorrelationType.EVENT, "E" + e1 + ":TOP").ypos();
        BufferedImage img = draw(chart, null);
        int red = 0;
        // Walks across the block width one pixel (0.25 mm) at a time along that y, counting red
        // pixels.
        for (; x < chart.getBlockTopLeftPosition(a).x + a.getWidth(chart.getProperties()); x += 1 / PX) {
            red += RED.equals(pixel(img, x, y)) ? 1 : 0;
        }
        assertTrue(red > 0, "the line across the last section");
    }

    @Test
    void aDatumLevelsItsLineAcrossTheBlocksAndIsKeptWithTheChart() throws Exception {
        int id = template("Datum", null, List.of(), new int[] {alpha, 950, 1650}, new int[] {bravo, 950, 1650});
        Chart chart = chart(id);
        String menardii = "E" + e1 + ":TOP";
        float[] s = segment(chart, CorrelationType.EVENT, menardii);
        // The pick is at 1160 m in Bravo-1 and 1110 m in Alpha-1: 50 m at 1:2000 gives 25 mm of
        // slope before a datum is set.
        assertEquals(25, s[3] - s[1], 0.01); // 50 m deeper in Bravo-1 at 1:2000
        Correlation tops = chart.getCorrelations().get(0);
        // Makes the Tops correlation's first line the datum; doLayout must follow so the block
        // positions are recomputed before they are measured.
        chart.setDatum(tops, new CorrelationLine[] {tops.getLines().iterator().next(), null});
        chart.doLayout();
        s = segment(chart, CorrelationType.EVENT, menardii);
        assertEquals(s[1], s[3], 0.01);
        // With the datum set, 1110 m in Alpha-1 and 1160 m in Bravo-1 map to the same chart y.
        assertEquals(y(chart, chart.getBlocks().get(0), 1110), y(chart, chart.getBlocks().get(1), 1160), 0.01);
        assertOnLine(draw(chart, null), new float[] {s[0], s[1], s[2], s[1]}, RED);

        // Saves the chart back into its template; reloading then shows that both the datum string
        // and the level line are kept.
        new ChartManager(db).updateChartTemplate(chart);
        chart = chart(id);
        assertEquals(menardii, chart.getCorrelations().get(0).getDatumString());
        s = segment(chart, CorrelationType.EVENT, menardii);
        assertEquals(s[1], s[3], 0.01);

        // exported and imported into a database where the event has another id
        SBdb other = TestDb.exported(db, "datumcopy");
        // The copy is found by the template name "Datum" because its ids differ from those in db.
        chart = TestDb.chart(other, new ChartManager(other), TestDb.id(other, "CHART", "chart_id", "descr", "Datum"));
        // The event id is looked up again in the copy; the segment is level only if the datum was
        // mapped onto that id.
        s = segment(chart, CorrelationType.EVENT, "E" + TestDb.id(other, "EVENTDIC", "ev_id", "name", "Globorotalia menardii") + ":TOP");
        assertEquals(s[1], s[3], 0.01);
    }

    @Test
    void standardCorrelationsKeepTheLinesOfTheirScope() throws Exception {
        // Bravo-1 above 1300 m has G. menardii only, Alpha-1 below 1200 m G. margaritae only, Alpha-1 above 1200 m G. menardii only
        List<CorrStdOcc> stds = new ArrayList<>();
        // One event-top standard correlation for each of three scopes; with the Tops template they
        // give four correlations, one per scope key.
        for (CorrelationScope scope : List.of(CorrelationScope.ALL, CorrelationScope.OCCTWO, CorrelationScope.OCCALL)) {
            stds.add(new CorrStdOcc(CorrelationType.EVENT, scope, EnumSet.of(EventType.TOP), false, "|0.5|255,0,0|0", interp, 0, 0, 100,
                true, false));
        }
        // Block order is Bravo-1, deep Alpha-1, shallow Alpha-1, so G. menardii appears in the
        // outer blocks and G. margaritae only in the middle one.
        Chart chart = chart(template("Scopes", null, stds, new int[] {bravo, 950, 1300}, new int[] {alpha, 1200, 1650},
            new int[] {alpha, 950, 1200}));
        Map<CorrelationScope, List<String>> lines = new TreeMap<>();
        for (Correlation c : chart.getCorrelations()) {
            assertTrue(chart.hasCorrelation(c), c.getScope() + " correlation found in its chart");
            lines.put(c.getScope(), c.getLines().stream().map(CorrelationLine::getDatumString).sorted().toList());
        }
        String menardii = "E" + e1 + ":TOP", margaritae = "E" + e2 + ":TOP";
        // ALL keeps both tops, OCCTWO keeps only G. menardii, which is found in two blocks, and
        // OCCALL keeps none, since neither top is in all three blocks.
        assertEquals(Map.of(CorrelationScope.SINGLE, List.of(menardii), CorrelationScope.ALL, List.of(menardii, margaritae),
            CorrelationScope.OCCTWO, List.of(menardii), CorrelationScope.OCCALL, List.of()), lines);

        // with ticks, G. menardii (not in the middle block) shows as a tick from each outer block towards the other
        chart.getProperties().drawCorrelationTicks = true;
        BufferedImage img = draw(chart, null);
        ChartBlockBase left = chart.getBlocks().get(0), right = chart.getBlocks().get(2);
        float x1 = chart.getBlockTopLeftPosition(left).x + left.getWidth(chart.getProperties()), x2 = chart.getBlockTopLeftPosition(right).x;
        // half is an eighth of the blank space between blocks; each probe moves that far in from
        // an outer block edge along the line from 1160 m (left) to 1110 m (right).
        float y1 = y(chart, left, 1160), y2 = y(chart, right, 1110), half = chart.getProperties().blankPanel / 8;
        // The probe's y follows the line's slope, (y2 - y1) / (x2 - x1), times the horizontal
        // distance half.
        assertEquals(RED, pixel(img, x1 + half, y1 + half * (y2 - y1) / (x2 - x1)));
        assertEquals(RED, pixel(img, x2 - half, y2 + half * (y1 - y2) / (x2 - x1)));
    }

    @Test
    void aTagSavedWithTheChartComesBackAnchoredToItsBlockAndIsDrawn() throws Exception {
        int id = template("Tagged", null, List.of(), new int[] {alpha, 950, 1650}, new int[] {bravo, 950, 1650});
        Chart chart = chart(id);
        ChartBlockBase b = chart.getBlocks().get(1);
        Point2D.Float corner = chart.getBlockTopLeftPosition(b);
        // The tag sits 20 mm right of Bravo-1's corner at 1050 m and points 5 mm in at 1160 m; the
        // text exercises a backslash path surviving the database round trip.
        ChartTag tag = new ChartTag(corner.x + 20, y(chart, b, 1050), "Check the menardii pick, see C:\\picks\\heron.txt");
        tag.setTarget(new Point2D.Float(corner.x + 5, y(chart, b, 1160)));
        chart.addTag(tag);
        // Anchor blocks are computed before saving, which makes the stored block_no 1, the index
        // of Bravo-1 in getBlocks.
        chart.updateTagAnchorBlocks();
        new ChartManager(db).updateChartTemplate(chart);
        try (Statement st = db.getDatabase().createStatement();
            ResultSet rs = st.executeQuery("SELECT block_no FROM CHTTAG WHERE chart_id=" + id)) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }

        chart = chart(id);
        b = chart.getBlocks().get(1);
        assertEquals(1, chart.getTags().size());
        ChartTag back = chart.getTags().get(0);
        assertEquals("Check the menardii pick, see C:\\picks\\heron.txt", back.text);
        assertSame(b, back.getAnchorBlock());
        // After reloading, the tag's positions equal the depths recomputed in the new layout.
        assertEquals(y(chart, b, 1050), back.y, 0.01);
        assertEquals(y(chart, b, 1160), back.getTarget().y, 0.01);
        ChartStringCache cache = new ChartStringCache();
        BufferedImage img = draw(chart, cache);
        assertEquals(1, cache.findMatches("menardii pick").size());
        // The tag is drawn with black at its horizontal middle on its top edge.
        assertEquals(Color.BLACK, pixel(img, back.x + back.width / 2, back.y));
        Point2D.Float inside = new Point2D.Float(back.x + 1, back.y + 1);
        // A point 1 mm inside the tag's top-left corner hits the tag itself.
        assertSame(back, chart.getObject(inside, 1, N, N));
    }

    @Test
    void theTooltipUnderAPointNamesTheTaxonCountedThere() throws Exception {
        Chart chart = chart(twoWells);
        ChartBlock b = (ChartBlock) chart.getBlocks().get(1);
        SBPanel taxa = b.getPanels().stream().filter(PanelTaxonGroup.class::isInstance).findFirst().orElseThrow();
        // The panel's origin in chart millimetres, used to sweep across its width.
        Point2D.Float origin = chart.getMmPanelOrigin(taxa, N, N, 0);
        float y = y(chart, b, 1160); // the Bravo-1 cuttings at 1150-1160 m: 6 Orbulina universa, 18 Globorotalia menardii
        List<String> tips = new ArrayList<>();
        // Steps 0.5 mm across the panel, starting 0.25 mm in, checking that every sample hits this
        // block and this panel before asking for its tooltip.
        for (float x = origin.x + 0.25f; x < origin.x + taxa.getWidth(b.getProp()); x += 0.5f) {
            Point2D.Float p = new Point2D.Float(x, y);
            assertSame(b, chart.getBlock(p, N, N));
            assertSame(taxa, chart.getPanel(p, N, N));
            String tip = chart.getTooltip(p, 1, N, N);
            if (tip != null) {
                // Strips HTML tags so the tooltip can be compared as plain text.
                tips.add(tip.replaceAll("<[^>]+>", ""));
            }
        }
        // Each taxon counted in the 1150-1160 m sample must show up under at least one sampled
        // point, with its count.
        assertTrue(tips.contains("PF Orbulina universa 1150.00-1160.00m  JS Micro (6)"), tips.toString());
        assertTrue(tips.contains("PF Globorotalia menardii 1150.00-1160.00m  JS Micro (18)"), tips.toString());
    }

    @Test
    void aTextSearchFindsTheCorrelationLabelWhereItWasDrawn() throws Exception {
        Chart chart = chart(twoWells);
        ChartStringCache cache = new ChartStringCache();
        draw(chart, cache);
        // "MENARDII top" matches "Globorotalia menardii Top", so the search ignores case and
        // matches separate words.
        List<ChartStringCache.StringCacheEntry> hits = cache.findMatches("MENARDII top");
        assertEquals(1, hits.size(), hits.toString());
        assertEquals("Globorotalia menardii Top", hits.get(0).s());
        float[] s = segment(chart, CorrelationType.EVENT, "E" + e1 + ":TOP");
        // The label is recorded at the midpoint of the segment between the two blocks.
        assertEquals((s[0] + s[2]) / 2, hits.get(0).p().x, 0.01);
        assertEquals((s[1] + s[3]) / 2, hits.get(0).p().y, 0.01);
    }
}
