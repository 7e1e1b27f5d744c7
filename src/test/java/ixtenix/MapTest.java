package ixtenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.stratadata.util.delete.RelatedRecordException;

import ixtenix.block.BlockType;
import ixtenix.block.MapBlock;
import ixtenix.core.BlockTemplate;
import ixtenix.core.BlockTemplateParent;
import ixtenix.core.Chart;
import ixtenix.core.ChartFactory;
import ixtenix.core.ChartManager;
import ixtenix.core.ChartProperties;
import ixtenix.core.ChartTemplate;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.SBGraphics;
import ixtenix.panel.PanelType;
import ixtenix.panel.spatial.LayerShapeProperties;
import ixtenix.panel.spatial.SBShapeStore;
import ixtenix.panel.spatial.ShapeStoreService;
import ixtenix.panel.spatial.ShapefileFileFinder;
import model3.SBdb;

/** Map blocks: shape stores kept in the database, their layers and the world map drawn, the chart's wells on the map. */
class MapTest {

    /** A 100 mm square map block showing 7° × 7° of the North Sea. */
    static final String NORTH_SEA = "100|100|WGS84|-2|5|54|61";
    static final Color LINE = new Color(120, 0, 120);

    @TempDir
    static Path tmp;
    static SBdb db;
    static ChartManager cm;

    /** The stores' folders in the temporary folder shared by every run, removed at the end. */
    static final List<File> unpacked = new ArrayList<>();

    @BeforeAll
    static void importExample() throws Exception {
        db = TestDb.example("map");
        cm = new ChartManager(db);
    }

    @AfterAll
    static void removeUnpacked() throws Exception {
        for (File f : unpacked) {
            FileUtils.deleteDirectory(f);
        }
    }

    /** Stores a shapefile of two 1° boxes: CAT "A" at 0-1°E 56-57°N, "B" at 2-3°E 58-59°N (unique name: the temp folder is shared). */
    static SBShapeStore storeBoxes(String name) throws Exception {
        String base = name + System.nanoTime();
        double[][] boxes = {{0, 56, 1, 57}, {2, 58, 3, 59}};
        ByteBuffer shp = ByteBuffer.allocate(100 + 2 * 136);
        shp.putInt(9994).putInt(24, shp.capacity() / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5).position(100);
        ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + 2 * 11 + 1).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).putInt(4, 2).putShort(8, (short) 65).putShort(10, (short) 11).put(32, "CAT".getBytes());
        dbf.put(43, (byte) 'C').put(48, (byte) 10).put(64, (byte) 0x0d).position(65);
        for (int i = 0; i < 2; i++) {
            double[] e = boxes[i];
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(64).order(ByteOrder.LITTLE_ENDIAN).putInt(5);
            shp.putDouble(e[0]).putDouble(e[1]).putDouble(e[2]).putDouble(e[3]).putInt(1).putInt(5).putInt(0);
            for (int c : new int[] {0, 1, 2, 3, 0}) { // clockwise: a shell
                shp.putDouble(e[c < 2 ? 0 : 2]).putDouble(e[c == 1 || c == 2 ? 3 : 1]);
            }
            dbf.put((" " + "AB".charAt(i) + " ".repeat(9)).getBytes());
        }
        Files.write(tmp.resolve(base + ".shp"), shp.array());
        Files.write(tmp.resolve(base + ".dbf"), dbf.put((byte) 0x1a).array());
        unpacked.add(ShapefileFileFinder.tempShapefile(base).getParentFile());
        return cm.getShapeStoreService().storeShapeStore(
            SBShapeStore.createShapeStore(SBShapeStore.StoreType.FILE, name, tmp.resolve(base + ".shp").toString(), true));
    }

    /** A stored shape layer template of the store: red fill, 2 pt LINE outline, optional category fills. */
    static PanelTemplate layer(String name, SBShapeStore store, String categoryFills) throws Exception {
        LayerShapeProperties p = new LayerShapeProperties("", store);
        p.setProperty(2, LINE);
        p.setProperty(3, Color.RED);
        p.setProperty(4, 2f);
        p.setProperty(8, categoryFills);
        return cm.addPanelTemplate(PanelType.SHAPE, name, null, 0, p, store, true);
    }

    /** A map block template with the layers, in a chart manager of its own (which unpacks the layers' shapefiles as it loads them). */
    static BlockTemplate mapTemplate(String name, PanelTemplate... layers) {
        BlockTemplate t = new BlockTemplateParent(new ChartManager(db), 0, BlockType.MAP, name, null, 0, null, 0);
        for (PanelTemplate l : layers) {
            t.addPanel(new PanelOcc(l.getID()));
        }
        return t;
    }

    /** Stores a chart of a NORTH_SEA map block with the layer beside the example's well block. */
    static void storeMapChart(String name, PanelTemplate layer) throws Exception {
        BlockTemplate map = mapTemplate(name, layer);
        map.store(db);
        ChartTemplate ct = new ChartTemplate(cm, 0, name, null, 0, 0, "", 0, "TOP|25|1|WELL||||1|1|0|0", "BOTTOM", null, 0);
        ct.addOcc(new ChartTemplate.BlockOcc(map.getID(), 0, 0, 0, NORTH_SEA, null));
        ct.addOcc(new ChartTemplate.BlockOcc(TestDb.id(db, "CHTBLOCK", "block_id", "descr", "Well summary"), 0, 0, 0,
            "MD|M|950|1650|2000", null));
        cm.addChartTemplate(ct);
    }

    /** A chart rendered to PNG by the start; o: its map block's top left, mm; px: pixels per mm. */
    record Rendered(BufferedImage img, Point2D.Float o, float px) {
        /** Whether the NORTH_SEA map shows colour c (or c under the watermark) at lon, lat. */
        boolean shows(double lon, double lat, Color c) {
            int x = Math.round((o.x + (float) (lon + 2) / 7 * 100) * px), y = Math.round((o.y + (float) (61 - lat) / 7 * 100) * px);
            return RenderTest.shows(new int[] {img.getRGB(x, y)}, c);
        }
    }

    /** Renders the chart for Alpha-1 with the start, from the database at jdbc:h2:mem:name. */
    static Rendered render(SBdb db, String name, String chart) throws Exception {
        File png = tmp.resolve(name + ".png").toFile();
        Main.run(new String[] {"--db", "jdbc:h2:mem:" + name, "render", chart, "Alpha-1", png.getPath()});
        ChartManager cm = new ChartManager(db); // the chart render drew, to find its map block
        Chart c = TestDb.chart(db, cm, Main.findChart(cm, chart), "Alpha-1");
        BufferedImage img = ImageIO.read(png);
        return new Rendered(img, c.getBlockTopLeftPosition(c.getBlocks().get(0)), img.getWidth() / c.getMMwidth());
    }

    /** Draws a map block of the template alone at 1 pixel per mm over white. */
    static BufferedImage draw(BlockTemplate t, String props) throws Exception {
        MapBlock m = (MapBlock) ChartFactory.createBlock(db, t, new ChartTemplate.BlockOcc(0, 0, 0, 0, props, null));
        ChartProperties cp = new ChartProperties();
        m.setData(cp);
        BufferedImage img = new BufferedImage((int) m.getProp().width, (int) m.getProp().height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.scale(1 / SBGraphics.scale, 1 / SBGraphics.scale);
        m.drawBlock(new SBGraphics(g, null, false, false), 0, 0, cp, Chart.Mode.NORMAL, Chart.Mode.NORMAL);
        return img;
    }

    /** Whether a NORTH_SEA map drawn at 1 px/mm shows colour c at lon, lat. */
    static boolean northSea(BufferedImage img, double lon, double lat, Color c) {
        return RenderTest.near(img.getRGB((int) ((lon + 2) / 7 * 100), (int) ((61 - lat) / 7 * 100)), c);
    }

    @Test
    void aStoredShapefileIsDrawnInAMapBesideAWellBlockWithTheWellAtItsLocation() throws Exception {
        storeMapChart("Licences", layer("Licences", storeBoxes("Licences"), null));
        Rendered r = render(db, "map", "Licences");
        assertTrue(r.shows(0.3, 56.3, Color.RED), "box A filled");
        assertTrue(r.shows(2.7, 58.7, Color.RED), "box B filled");
        assertTrue(r.shows(0, 56.5, LINE), "box A outlined");
        assertTrue(r.shows(4, 55, Color.WHITE), "sea");
        assertTrue(r.shows(1.5, 57.5, Color.BLUE), "Alpha-1 at 1.5°E 57.5°N in its colour");
    }

    @Test
    void shapeStoresTravelWithTheirShapefilesInAZipExport() throws Exception {
        SBShapeStore store = storeBoxes("Fields");
        storeMapChart("Fields", layer("Fields", store, null));
        File zip = tmp.resolve("export.zip").toFile();
        Main.exportXML(db, new ChartManager(db), zip);
        File folder = ShapefileFileFinder.tempShapefile(store.getUrl()).getParentFile();
        FileUtils.deleteDirectory(folder); // as on another computer

        SBdb b = new SBdb("jdbc:h2:mem:mapxml", null);
        Main.importXML(b, new ChartManager(b), zip, 0);
        assertEquals(List.of(2), Main.findIDs(b, "SELECT COUNT(*) FROM SHAPESTORE s JOIN SHAPESTORE_DATA d ON d.shapestore_id=s.id"
            + " WHERE s.name='Fields' AND s.id=(SELECT shape_id FROM CHTPANL WHERE descr='Fields')"));
        FileUtils.deleteDirectory(folder);
        assertTrue(render(b, "mapxml", "Fields").shows(0.3, 56.3, Color.RED), "drawn from the imported store");
    }

    @Test
    void aStoreIsNotDeletedWhileALayerUsesIt() throws Exception {
        ShapeStoreService s = cm.getShapeStoreService();
        SBShapeStore store = storeBoxes("Blocks");
        s.updateShapeStore(store, SBShapeStore.createShapeStore(SBShapeStore.StoreType.FILE, "Quad blocks", null, true));
        String rows = "SELECT (SELECT COUNT(*) FROM SHAPESTORE WHERE id=" + store.getShapeStoreID() + " AND name='Quad blocks') * 10"
            + " + (SELECT COUNT(*) FROM SHAPESTORE_DATA WHERE shapestore_id=" + store.getShapeStoreID() + ")";
        assertEquals(List.of(12), Main.findIDs(db, rows)); // renamed; its .shp and .dbf
        assertTrue(s.getAllShapeStores().stream().anyMatch(ss -> ss.getName().equals("Quad blocks")));
        PanelTemplate layer = cm.addPanelTemplate(PanelType.SHAPE, "Quads", null, 0, new LayerShapeProperties("", store), store, true);
        assertEquals("Cannot delete: used by 1 layer template",
            assertThrows(RelatedRecordException.class, () -> s.deleteShapeStore(store)).getMessage());
        assertEquals(List.of(12), Main.findIDs(db, rows));

        cm.deletePanelTemplate(layer.getID());
        s.deleteShapeStore(store);
        assertEquals(List.of(0), Main.findIDs(db, rows));
        assertFalse(s.getAllShapeStores().stream().anyMatch(ss -> ss.getName().equals("Quad blocks")));
    }

    @Test
    void categoryFillsColourEachFeatureByItsAttribute() throws Exception {
        BufferedImage img = draw(mapTemplate("Categories", layer("Categories", storeBoxes("Categories"), "CAT;A=0,160,0;B=0,0,255")), NORTH_SEA);
        assertTrue(northSea(img, 0.5, 56.5, new Color(0, 160, 0)), "A");
        assertTrue(northSea(img, 2.5, 58.5, Color.BLUE), "B");
    }

    @Test
    void aMapWithoutLayersShowsTheWorld() throws Exception {
        BufferedImage img = draw(mapTemplate("World"), "360|180|WGS84|-180|180|-90|90");
        assertTrue(RenderTest.near(img.getRGB(180 + 20, 90), new Color(225, 225, 205)), "Congo, 20°E 0°N: land");
        assertTrue(RenderTest.near(img.getRGB(180 - 30, 90), Color.WHITE), "Atlantic, 30°W 0°N: sea");
    }
}
