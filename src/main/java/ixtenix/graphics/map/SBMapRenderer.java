package ixtenix.graphics.map;

import java.awt.Graphics2D;

import ixtenix.graphics.SBGraphics;

import org.geotools.map.MapContent;
import org.geotools.map.MapViewport;
import org.geotools.renderer.lite.StreamingRenderer;

/**
 * Paints a map's layers into a Graphics2D that draws in chart units (SBGraphics.scale per mm): the viewport's
 * bounds (world) are drawn in its screen area (chart units), clipped to it. Style sizes are points.
 */
public class SBMapRenderer {

    /** Millimetres per typographic point. */
    public static final float MM_PER_POINT = 0.3527f;

    private final StreamingRenderer renderer = new StreamingRenderer();

    public SBMapRenderer() {
        renderer.setPixelSize(SBGraphics.scale * MM_PER_POINT);
    }

    public void renderMap(Graphics2D g, MapContent mapContent) {
        MapViewport vp = mapContent.getViewport();
        if (vp.getScreenArea() == null || vp.getBounds() == null) {
            return;
        }
        renderer.setMapContent(mapContent);
        renderer.paint(g, vp.getScreenArea(), vp.getBounds());
    }
}
