/*
 * Parses an SVG symbol once with Batik, then renders it on demand into square pattern tiles for
 * map fills. loadSVGFromString sets the symbol and its document size, which buildIcon reads on
 * each call, so loading should come first.
 */
package ixtenix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import javax.swing.ImageIcon;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/** Draws an SVG symbol as a pattern tile for map fills. */
public class SVGFillArtist {

    /**
     * Set together with symbolSize; while null, buildIcon leaves the mark fully transparent, so
     * the tile holds only the background.
     */
    private GraphicsNode symbol;
    private Dimension2D symbolSize;

    /** Parses the SVG; throws UncheckedIOException if it cannot be read. */
    public void loadSVGFromString(String svg) {
        try {
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            // The URI only serves as the document's base; the content comes from the reader.
            SVGDocument doc = factory.createSVGDocument("file:/fill.svg", new StringReader(svg));
            UserAgentAdapter ua = new UserAgentAdapter();
            BridgeContext ctx = new BridgeContext(ua, new DocumentLoader(ua));
            symbol = new GVTBuilder().build(ctx, doc);
            symbolSize = ctx.getDocumentSize();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read SVG fill pattern", e);
        }
    }

    /**
     * A square tile of size+gap pixels: the background colour (none if null) with the loaded symbol in the
     * middle, scaled to size pixels and painted in the fill colour (the symbol's shape, not its colours).
     */
    public ImageIcon buildIcon(int size, int gap, Color fill, Color background) {
        // A gap below zero counts as zero; for example, size 10 and gap 4 give a 14-pixel tile
        // with the mark at offset 2.
        size = Math.max(1, size);
        int tile = size + Math.max(0, gap);
        BufferedImage mark = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        if (symbol != null) {
            Graphics2D g = mark.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Each axis is scaled separately to size pixels, so a non-square symbol is stretched
            // rather than keeping its aspect ratio.
            g.transform(AffineTransform.getScaleInstance(size / symbolSize.getWidth(), size / symbolSize.getHeight()));
            symbol.paint(g);
            g.dispose();
        }
        Color c = fill == null ? Color.BLACK : fill;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Only the symbol's coverage survives: a pixel at alpha 255 under a fill of alpha
                // 128 ends up at 128, in the fill's colour.
                int alpha = (mark.getRGB(x, y) >>> 24) * c.getAlpha() / 255;
                mark.setRGB(x, y, alpha << 24 | (c.getRGB() & 0xffffff));
            }
        }
        BufferedImage img = new BufferedImage(tile, tile, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, tile, tile);
        }
        // With an odd gap the division rounds down, so the extra pixel falls right and below.
        g.drawImage(mark, (tile - size) / 2, (tile - size) / 2, null);
        g.dispose();
        return new ImageIcon(img);
    }
}
