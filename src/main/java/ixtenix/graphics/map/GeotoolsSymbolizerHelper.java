package ixtenix.graphics.map;

import java.awt.Color;

import javax.swing.ImageIcon;

import ixtenix.graphics.SBGraphics;

import org.geotools.api.filter.FilterFactory;
import org.geotools.api.style.ExternalGraphic;
import org.geotools.api.style.Graphic;
import org.geotools.api.style.StyleFactory;
import org.geotools.api.style.Stroke;
import org.geotools.api.style.Symbolizer;
import org.geotools.factory.CommonFactoryFinder;

/** Polygon symbolizers for map fills. Widths are in points. */
public final class GeotoolsSymbolizerHelper {

    private static final StyleFactory SF = CommonFactoryFinder.getStyleFactory();
    private static final FilterFactory FF = CommonFactoryFinder.getFilterFactory();

    private GeotoolsSymbolizerHelper() {
    }

    /** Fills with the colour (none if null) and outlines with the stroke colour (none if null). */
    public static Symbolizer buildSolidColourSymbolizer(Color fill, Color stroke, float strokeWidth) {
        return SF.createPolygonSymbolizer(stroke(stroke, strokeWidth),
                fill == null ? null : SF.createFill(FF.literal(fill), FF.literal(1f)), null);
    }

    /**
     * Fills with the icon repeated as a pattern, the icon drawn at 1 pixel per 1/SBGraphics.scale mm (as LayerShape
     * builds it: markerSize mm is markerSize*scale pixels), and outlines with the stroke colour.
     *
     * @param size marker size in mm, already drawn into the icon
     * @param fill colour used where the pattern cannot be drawn
     */
    public static Symbolizer buildIconSymbolizer(ImageIcon icon, float size, Color fill, Color stroke, float strokeWidth) {
        Graphic pattern = SF.createDefaultGraphic();
        pattern.graphicalSymbols().clear();
        pattern.graphicalSymbols().add(new ExternalGraphic(icon));
        pattern.setSize(FF.literal(icon.getIconHeight() / SBGraphics.scale / SBMapRenderer.MM_PER_POINT));
        return SF.createPolygonSymbolizer(stroke(stroke, strokeWidth),
                SF.createFill(fill == null ? null : FF.literal(fill), FF.literal(1f), pattern), null);
    }

    private static Stroke stroke(Color colour, float width) {
        return colour == null ? null : SF.createStroke(FF.literal(colour), FF.literal(width));
    }
}
