// Stand-in for GeoTools' org.geotools.renderer.lite.StreamingRenderer: draws a map's feature layers onto a Graphics2D.
package org.geotools.renderer.lite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.filter.expression.Expression;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.style.ExternalGraphic;
import org.geotools.api.style.FeatureTypeStyle;
import org.geotools.api.style.Fill;
import org.geotools.api.style.Graphic;
import org.geotools.api.style.GraphicalSymbol;
import org.geotools.api.style.Mark;
import org.geotools.api.style.Rule;
import org.geotools.api.style.Stroke;
import org.geotools.api.style.Symbolizer;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.FeatureLayer;
import org.geotools.map.Layer;
import org.geotools.map.MapContent;
import org.geotools.map.MapViewport;
import org.geotools.referencing.CRS;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Puntal;

/**
 * Paints polygons (fill, then stroke), lines, point marks or icons, and text labels (last, skipping any that would
 * overlap one already drawn). Style sizes are pixels; {@link #setPixelSize} says how many user-space units one is.
 */
public class StreamingRenderer {

    private static final Logger LOGGER = Logger.getLogger(StreamingRenderer.class.getName());

    private record Label(String text, Font font, Paint paint, Point2D at, boolean beside) {
    }

    private MapContent mapContent;
    private double pixelSize = 1;
    private final Map<Icon, BufferedImage> images = new IdentityHashMap<>();

    public void setMapContent(MapContent mapContent) {
        this.mapContent = mapContent;
    }

    /** @param pixelSize user-space units of the Graphics2D per style pixel */
    public void setPixelSize(double pixelSize) {
        this.pixelSize = pixelSize;
    }

    /** Draws the visible layers, with mapArea (world) shown in paintArea (user space of g), clipped to paintArea. */
    public void paint(Graphics2D g, Rectangle paintArea, ReferencedEnvelope mapArea) {
        MapViewport vp = new MapViewport();
        vp.setScreenArea(paintArea);
        vp.setBounds(mapArea);
        AffineTransform worldToScreen = vp.getWorldToScreen();
        if (worldToScreen == null || mapContent == null) {
            return;
        }
        images.clear();
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.clip(paintArea);
            List<Label> labels = new ArrayList<>();
            for (Layer layer : mapContent.layers()) {
                // Only visible FeatureLayers are drawn; raster and other layer kinds are skipped,
                // whereas GeoTools' StreamingRenderer also renders grid coverage layers.
                if (layer.isVisible() && layer instanceof FeatureLayer fl) {
                    paintLayer(g2, fl, worldToScreen, mapArea.getCoordinateReferenceSystem(), labels);
                }
            }
            List<Rectangle2D> taken = new ArrayList<>();
            // Labels are placed in the order they were collected, each dropped if its box overlaps
            // one already drawn, whereas GeoTools resolves label conflicts through a label cache
            // with priorities.
            for (Label l : labels) {
                Rectangle2D b = l.font.getStringBounds(l.text, g2.getFontRenderContext());
                double x = l.beside ? l.at.getX() + b.getHeight() / 3 : l.at.getX() - b.getWidth() / 2;
                double baseline = l.at.getY() - b.getCenterY();
                Rectangle2D box = new Rectangle2D.Double(x, baseline + b.getY(), b.getWidth(), b.getHeight());
                if (taken.stream().noneMatch(box::intersects)) {
                    taken.add(box);
                    g2.setFont(l.font);
                    g2.setPaint(l.paint);
                    g2.drawString(l.text, (float) x, (float) baseline);
                }
            }
        } finally {
            g2.dispose();
        }
    }

    private void paintLayer(Graphics2D g, FeatureLayer layer, AffineTransform worldToScreen,
            CoordinateReferenceSystem mapCrs, List<Label> labels) {
        if (layer.getFeatureSource().getSchema() == null || layer.getStyle() == null) {
            return;
        }
        AffineTransform t = new AffineTransform(worldToScreen);
        CRS.AxisOrder layerAxes = CRS.getAxisOrder(layer.getFeatureSource().getSchema().getCoordinateReferenceSystem());
        CRS.AxisOrder mapAxes = CRS.getAxisOrder(mapCrs);
        // Features are never reprojected: when the axis orders differ, the coordinates are only
        // swapped, whereas GeoTools' StreamingRenderer transforms each layer into the map's CRS.
        if (layerAxes != mapAxes && layerAxes != CRS.AxisOrder.INAPPLICABLE && mapAxes != CRS.AxisOrder.INAPPLICABLE) {
            t.concatenate(new AffineTransform(0, 1, 1, 0, 0, 0)); // swap latitude/longitude
        }
        ShapeWriter writer = new ShapeWriter((src, dest) -> t.transform(new Point2D.Double(src.x, src.y), dest));
        try (SimpleFeatureIterator it = layer.getFeatureSource().getFeatures().features()) {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                for (FeatureTypeStyle fts : layer.getStyle().featureTypeStyles()) {
                    boolean matched = false;
                    for (Rule r : fts.rules()) {
                        // Rule scale denominators are not checked, so every rule applies at every
                        // scale, unlike GeoTools, which skips rules outside their minimum and
                        // maximum scale.
                        if (!r.isElseFilter() && (r.getFilter() == null || r.getFilter().evaluate(f))) {
                            matched = true;
                            r.symbolizers().forEach(s -> draw(g, s, f, t, writer, labels));
                        }
                    }
                    for (Rule r : fts.rules()) {
                        if (!matched && r.isElseFilter()) {
                            r.symbolizers().forEach(s -> draw(g, s, f, t, writer, labels));
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read the features of a layer", e);
        }
    }

    private void draw(Graphics2D g, Symbolizer s, SimpleFeature f, AffineTransform t, ShapeWriter writer,
            List<Label> labels) {
        if (s == null || !((s.geometry() == null ? f.getDefaultGeometry() : f.getAttribute(s.geometry())) instanceof Geometry geom)
                || geom.isEmpty()) {
            return;
        }
        if (s instanceof Symbolizer.Polygon p) {
            Shape shape = writer.toShape(geom);
            fill(g, p.fill(), shape, f);
            stroke(g, p.stroke(), shape, f);
        } else if (s instanceof Symbolizer.Line l) {
            stroke(g, l.stroke(), writer.toShape(geom), f);
        } else if (s instanceof Symbolizer.Point p) {
            Coordinate[] points = geom instanceof Puntal ? geom.getCoordinates() : new Coordinate[]{geom.getInteriorPoint().getCoordinate()};
            for (Coordinate c : points) {
                drawGraphic(g, p.graphic(), t.transform(new Point2D.Double(c.x, c.y), null), f);
            }
        } else if (s instanceof Symbolizer.Text txt) {
            Object label = txt.label() == null ? null : txt.label().evaluate(f);
            if (label != null && !label.toString().isBlank()) {
                Coordinate c = geom.getInteriorPoint().getCoordinate();
                Paint paint = txt.fill() == null ? Color.BLACK : paint(txt.fill(), f);
                labels.add(new Label(label.toString().trim(), txt.font().deriveFont((float) (txt.font().getSize2D() * pixelSize)),
                        paint == null ? Color.BLACK : paint, t.transform(new Point2D.Double(c.x, c.y), null), geom instanceof Puntal));
            }
        }
    }

    private void fill(Graphics2D g, Fill fill, Shape shape, SimpleFeature f) {
        Paint paint = fill == null ? null : paint(fill, f);
        if (paint != null) {
            g.setPaint(paint);
            g.fill(shape);
        }
    }

    private void stroke(Graphics2D g, Stroke stroke, Shape shape, SimpleFeature f) {
        Color c = stroke == null ? null : colour(stroke.color(), f);
        if (c != null) {
            // Dash arrays, line caps, line joins and stroke opacity from the style are ignored,
            // and caps and joins are always round, unlike GeoTools, which applies the style's
            // values.
            g.setStroke(new BasicStroke((float) (number(stroke.width(), f, 1) * pixelSize), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setPaint(c);
            g.draw(shape);
        }
    }

    /** The fill's graphic repeated as a pattern (anchored at the user-space origin), else its colour. */
    private Paint paint(Fill fill, SimpleFeature f) {
        if (fill.graphicFill() != null) {
            for (GraphicalSymbol gs : fill.graphicFill().graphicalSymbols()) {
                if (gs instanceof ExternalGraphic eg) {
                    BufferedImage img = image(eg);
                    double h = number(fill.graphicFill().getSize(), f, img.getHeight()) * pixelSize;
                    return new TexturePaint(img, new Rectangle2D.Double(0, 0, h * img.getWidth() / img.getHeight(), h));
                }
            }
        }
        Color c = colour(fill.color(), f);
        double opacity = Math.max(0, Math.min(1, number(fill.opacity(), f, 1)));
        return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(c.getAlpha() * opacity));
    }

    private void drawGraphic(Graphics2D g, Graphic graphic, Point2D at, SimpleFeature f) {
        if (graphic == null || graphic.graphicalSymbols().isEmpty()) {
            return;
        }
        GraphicalSymbol gs = graphic.graphicalSymbols().get(0);
        if (gs instanceof Mark mark) {
            double size = number(graphic.getSize(), f, 6) * pixelSize;
            // Only "square" gives a square; every other well-known name, such as triangle or star,
            // draws a circle, whereas GeoTools draws each named shape.
            RectangularShape shape = "square".equalsIgnoreCase(mark.getWellKnownName()) ? new Rectangle2D.Double() : new Ellipse2D.Double();
            shape.setFrame(at.getX() - size / 2, at.getY() - size / 2, size, size);
            fill(g, mark.getFill(), shape, f);
            stroke(g, mark.getStroke(), shape, f);
        } else if (gs instanceof ExternalGraphic eg) {
            BufferedImage img = image(eg);
            double h = number(graphic.getSize(), f, img.getHeight()) * pixelSize;
            double w = h * img.getWidth() / img.getHeight();
            AffineTransform at2 = AffineTransform.getTranslateInstance(at.getX() - w / 2, at.getY() - h / 2);
            at2.scale(w / img.getWidth(), h / img.getHeight());
            g.drawImage(img, at2, null);
        }
    }

    private BufferedImage image(ExternalGraphic eg) {
        return images.computeIfAbsent(eg.icon(), icon -> {
            BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = img.createGraphics();
            icon.paintIcon(null, ig, 0, 0);
            ig.dispose();
            return img;
        });
    }

    private static Color colour(Expression e, SimpleFeature f) {
        Object v = e == null ? null : e.evaluate(f);
        if (v instanceof Color c) {
            return c;
        }
        try {
            return v == null ? null : Color.decode(v.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static double number(Expression e, SimpleFeature f, double def) {
        Object v = e == null ? null : e.evaluate(f);
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return v == null ? def : Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
