package ixtenix;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.jdom2.input.SAXBuilder;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;
import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2DFontTextDrawerDefaultFonts;
import ixtenix.block.BlockProperties;
import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartFactory;
import ixtenix.core.ChartManager;
import ixtenix.core.ChartTemplate;
import ixtenix.core.TemplateDescr;
import ixtenix.graphics.SBGraphics;
import ixtenix.legacy.LegacyChart;
import ixtenix.legacy.LegacyChartPanelOption;
import model3.SBdb;
import model3.Well;
import model3.WellInterp;
import util.SB;
import util.SBException;

/**
 * The start: {@code java -jar ixtenix.jar [--db URL] [--user ABR] COMMAND ...}.
 * No licence is held here, so every chart is drawn with the demo watermark.
 */
public class Main {

    static final Logger PDF_FONT_LOG = Logger.getLogger(PDType1Font.class.getName());

    static final String USAGE = "usage: ixtenix [--db URL] [--user ABR] COMMAND\n"
            + "  import FILE.xml|.zip [PROJECT]      add the charts and data of a StrataBugs XML file\n"
            + "  export FILE.xml|.zip                write every chart with its wells as StrataBugs XML (.zip: with shapefiles)\n"
            + "  charts                              list the chart templates\n"
            + "  render CHART WELL OUT.png|.pdf|.html draw a chart template for a well\n"
            + "  legacy CHART WELL [PROJECT]         convert a legacy (chart applet) chart into a chart template";

    public static void main(String[] args) {
        int status = 0;
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("ixtenix: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            status = 1;
        }
        // the chart's refresh threads are not daemons
        System.exit(status);
    }

    static void run(String[] args) throws Exception {
        String url = null, user = null;
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            switch (args[i]) {
                case "--db" -> url = args[i + 1];
                case "--user" -> user = args[i + 1];
                default -> throw new SBException("unknown option " + args[i] + "\n" + USAGE);
            }
        }
        List<String> cmd = Arrays.asList(args).subList(i, args.length);
        if (cmd.isEmpty()) {
            throw new SBException(USAGE);
        }
        SBdb db = new SBdb(url, user);
        ChartManager cm = new ChartManager(db);
        switch (cmd.get(0) + "/" + cmd.size()) {
            case "charts/1" -> {
                for (TemplateDescr t : cm.searchChartHeaders(null, null, null, false, null, null, null, null, null)) {
                    System.out.println(t.getID() + "\t" + t.getName());
                }
            }
            case "render/4" -> render(db, cm, cmd.get(1), cmd.get(2), new File(cmd.get(3)));
            case "import/2", "import/3" -> importXML(db, cm, new File(cmd.get(1)),
                    cmd.size() > 2 ? findID(db, "PROJECT", "proj_id", "name", cmd.get(2), "project") : 0);
            case "export/2" -> exportXML(db, cm, new File(cmd.get(1)));
            case "legacy/3", "legacy/4" -> System.out.println(convertLegacy(db, cm, cmd.get(1), cmd.get(2),
                    cmd.size() > 3 ? findID(db, "PROJECT", "proj_id", "name", cmd.get(3), "project") : 0));
            default -> throw new SBException(USAGE);
        }
    }

    /** Builds the chart of a template for a well and writes it as PNG, PDF or HTML. */
    static void render(SBdb db, ChartManager cm, String chartName, String wellName, File out) throws Exception {
        Well well = db.getWell(findWell(db, wellName));
        Chart chart = buildChart(db, cm, findChart(cm, chartName), List.of(well));
        chart.doLayout();
        String name = out.getName().toLowerCase();
        if (name.endsWith(".png")) {
            ImageIO.write(Chart.getChartImage(chart, true), "png", out);
        } else if (name.endsWith(".pdf")) {
            writePDF(chart, out);
        } else if (name.endsWith(".html")) {
            try (FileWriter w = new FileWriter(out, StandardCharsets.UTF_8)) {
                w.write("<!DOCTYPE html>\n<html>\n<meta charset=\"UTF-8\">\n<title>"
                        + SB.getXMLstring(chart.getTemplate().getName() + ": " + well.getWellName()) + "</title>\n");
                chart.writeHTML(w);
                w.write("\n</html>\n");
            }
        } else {
            throw new SBException("output must end in .png, .pdf or .html: " + out);
        }
        chart.terminate();
    }

    /**
     * Builds the chart of a template and loads its data; its template well blocks (blocks without a well of their own) show
     * the first of wells, and a copy of them is added for each other well (no wells: they are left out).
     */
    static Chart buildChart(SBdb db, ChartManager cm, int chartID, List<Well> wells) throws Exception {
        Chart chart = new Chart(cm.getLoadChartTemplate(chartID));
        chart.updateFromTemplate(db);
        chart.getTemplate().registerChartListener(chart); // again, now the blocks exist: the tags anchored to their blocks
        List<ChartBlock> templated = chart.getChartBlocks().stream()
                .filter(b -> BlockType.inheritsWell(b.getBlockType()) && b.getWell() == null).toList();
        if (wells.isEmpty()) {
            templated.forEach(chart::removeBlock);
        } else if (!templated.isEmpty()) {
            BlockProperties prop = templated.get(0).getProp();
            if (chart.getTemplate().getBlocks().get(chart.getBlocks().indexOf(templated.get(0))).getProps() == null) {
                WellBlock first = new WellBlock(wells.get(0), db); // no range in the template: the first well's range and scale
                first.setDefaultProperties();
                prop = first.getProp();
            }
            chart.resetTemplatedBlocks(wells.get(0).getWellID(), firstInterpID(wells.get(0), templated.get(0).getInterpID()), prop, db);
            for (Well well : wells.subList(1, wells.size())) {
                for (ChartBlock t : templated) {
                    ChartBlock block = (ChartBlock) ChartFactory.createBlock(db, t.getTemplate(),
                            new ChartTemplate.BlockOcc(0, well.getWellID(), 0, firstInterpID(well, t.getInterpID()), null, t.getCaption()));
                    block.setProperties(prop);
                    chart.addBlock(block);
                }
            }
        }
        chart.setData();
        return chart;
    }

    /**
     * Reads a StrataBugs XML file into a workspace, links its objects to the database (adding what the database lacks) and
     * copies its charts in, in project projID (0: global). Objects the file could not give are reported.
     */
    static void importXML(SBdb db, ChartManager cm, File in, int projID) throws Exception {
        SBdb ws = new SBdb();
        ChartManager wsCM = new ChartManager(ws);
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        List<SBException> errors = new ArrayList<>();
        try (ZipFile zip = in.getName().toLowerCase().endsWith(".zip") ? new ZipFile(in) : null) { // the document and shapefiles
            ZipEntry xml = zip == null ? null : zip.stream().filter(e -> e.getName().toLowerCase().endsWith(".xml")).findFirst()
                    .orElseThrow(() -> new SBException("no XML document in " + in));
            wsCM.parseXMLDocument(zip == null ? builder.build(in) : builder.build(zip.getInputStream(xml)), new HashSet<>(), zip,
                    in.getName(), projID, errors);
            errors.forEach(e -> System.err.println("ixtenix: " + e.getMessage()));
            ws.linkToDatabase(db, projID);
            ChartManager.copyToDb(wsCM, cm, projID, ChartManager.PANEL_STORE_OPTION.ASIS);
        }
        db.commit();
    }

    /**
     * Copies every chart of the database with its wells (those its blocks name; for template well blocks the wells of the
     * chart's project, all wells for a global chart) into a workspace and writes it as StrataBugs XML.
     */
    static void exportXML(SBdb db, ChartManager cm, File out) throws Exception {
        SBdb ws = new SBdb();
        ChartManager wsCM = new ChartManager(ws);
        Set<Integer> dataTypes = new HashSet<>();
        for (TemplateDescr t : cm.searchChartHeaders(null, null, null, false, null, null, null, null, null)) {
            List<Well> wells = findIDs(db, "SELECT well_id FROM " + db.DBTableName("WELLS") + (t.getProjID() > 0 ? " WHERE well_id IN "
                    + "(SELECT well_id FROM " + db.DBTableName("PROJ_WELL") + " WHERE proj_id=" + t.getProjID() + ")" : "")
                    + " ORDER BY well_name").stream().map(db::getWell).toList();
            Chart chart = buildChart(db, cm, t.getID(), wells);
            ChartManager.copyToWs(cm, wsCM, chart, dataTypes);
            chart.terminate();
            for (ChartTemplate.BlockOcc b : chart.getTemplate().getBlocks()) { // the interps the chart names, drawn or not
                ws.fillInterp(db.getInterp(b.getInterpID()));
            }
        }
        StringWriter xml = new StringWriter();
        List<File> files = new ArrayList<>(); // the shapefiles of the shape layers' stores
        ChartManager.writeXML(new BufferedWriter(xml), db, wsCM, files, dataTypes);
        if (!out.getName().toLowerCase().endsWith(".zip")) {
            Files.writeString(out.toPath(), xml.toString());
            if (!files.isEmpty()) {
                System.err.println("ixtenix: the shapefiles of the shape stores are left out (export to a .zip to keep them)");
            }
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            zip.putNextEntry(new ZipEntry(out.getName().replaceAll("(?i)\\.zip$", ".xml")));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), zip);
            }
        }
    }

    /**
     * Converts the legacy chart named chartName of the well wellName (SQL like patterns, case ignored; the first found) into a
     * chart template with new panel templates, in project projID (0: global); records of unknown type are reported and left out.
     * Returns the new chart template's name.
     */
    static String convertLegacy(SBdb db, ChartManager cm, String chartName, String wellName, int projID) throws Exception {
        List<LegacyChart> found = cm.searchLegacyCharts(chartName, wellName, null);
        if (found.isEmpty()) {
            throw new SBException("no legacy chart " + chartName + " of well " + wellName);
        }
        Object ct;
        try {
            ct = cm.convertLegacyChart(found.get(0), LegacyChartPanelOption.NEW, projID);
        } catch (SBException e) {
            if (!(e.getData() instanceof ChartTemplate)) {
                throw e;
            }
            System.err.println("ixtenix: " + e.getMessage());
            ct = e.getData();
        }
        db.commit();
        return ((ChartTemplate) ct).getName();
    }

    /** Draws the chart, with the demo watermark, on one PDF page of the chart's size. */
    static void writePDF(Chart chart, File out) throws IOException {
        PDF_FONT_LOG.setLevel(Level.SEVERE); // not embedded, the standard fonts need no local copy ("Using fallback font")
        Map<Standard14Fonts.FontName, PDFont> fonts = new EnumMap<>(Standard14Fonts.FontName.class);
        PdfBoxGraphics2DFontTextDrawerDefaultFonts pdfFonts = new PdfBoxGraphics2DFontTextDrawerDefaultFonts() {
            @Override
            protected PDFont mapFont(Font font, IFontTextDrawerEnv env) { // text as PDF text in the standard fonts, one object each
                Standard14Fonts.FontName n = mapDefaultFonts(font);
                return fonts.computeIfAbsent(n != null ? n : chooseMatchingHelvetica(font), PDType1Font::new);
            }
        };
        float ptPerMm = 72f / 25.4f;
        float w = chart.getMMwidth() * ptPerMm, h = chart.getMMheight() * ptPerMm;
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(w, h));
            doc.addPage(page);
            PdfBoxGraphics2D g = new PdfBoxGraphics2D(doc, w, h);
            g.setFontTextDrawer(pdfFonts);
            g.transform(AffineTransform.getScaleInstance(ptPerMm / SBGraphics.scale, ptPerMm / SBGraphics.scale));
            chart.drawWatermark(new SBGraphics(g, null, true, false), true);
            g.dispose();
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawForm(g.getXFormObject());
            }
            try (OutputStream os = Files.newOutputStream(out.toPath())) {
                doc.save(os);
            }
        }
    }

    static int findChart(ChartManager cm, String chart) throws SQLException, SBException {
        for (TemplateDescr t : cm.searchChartHeaders(chart, null, null, false, null, null, null, null, null)) {
            return t.getID();
        }
        if (chart.matches("\\d+") && cm.getChartTemplate(Integer.parseInt(chart)) != null) {
            return Integer.parseInt(chart);
        }
        throw new SBException("no chart template " + chart);
    }

    static int findWell(SBdb db, String well) throws SQLException, SBException {
        return findID(db, "WELLS", "well_id", "well_name", well, "well");
    }

    /** The id of the row of table whose name column or id is key. */
    static int findID(SBdb db, String table, String id, String name, String key, String what) throws SQLException, SBException {
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(
                "SELECT " + id + " FROM " + db.DBTableName(table) + " WHERE " + name + "=? OR CAST(" + id + " AS VARCHAR)=?"))) {
            ps.setString(1, key);
            ps.setString(2, key);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        throw new SBException("no " + what + " " + key);
    }

    /** The ints of the first column of a query. */
    static List<Integer> findIDs(SBdb db, String sql) throws SQLException {
        List<Integer> l = new ArrayList<>();
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(db.modQuery(sql))) {
            while (rs.next()) {
                l.add(rs.getInt(1));
            }
        }
        return l;
    }

    /** The well's first interpretation, or orElse (the one the chart names for the block) when it has none. */
    static int firstInterpID(Well well, int orElse) throws SQLException {
        well.loadInterps();
        Iterator<WellInterp> it = well.getInterpIterator();
        return it.hasNext() ? it.next().getHeader().getInterpID() : orElse;
    }
}
