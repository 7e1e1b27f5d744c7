// Stand-in for GeoTools' org.geotools.map.MapViewport: the world area shown and the screen area it is drawn in.
package org.geotools.map;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.geometry.jts.ReferencedEnvelope;

public class MapViewport {

    private Rectangle screenArea;
    private ReferencedEnvelope bounds;

    public Rectangle getScreenArea() {
        return screenArea;
    }

    /** @param screenArea in the user space of the Graphics2D the map is painted on */
    public void setScreenArea(Rectangle screenArea) {
        this.screenArea = screenArea;
    }

    public ReferencedEnvelope getBounds() {
        return bounds;
    }

    public void setBounds(ReferencedEnvelope bounds) {
        this.bounds = bounds;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return bounds == null ? null : bounds.getCoordinateReferenceSystem();
    }

    /** Maps the bounds (x east, y north) onto the screen area (y down); null until both are set. */
    public AffineTransform getWorldToScreen() {
        if (screenArea == null || bounds == null || bounds.isNull() || bounds.getWidth() == 0 || bounds.getHeight() == 0) {
            return null;
        }
        AffineTransform t = AffineTransform.getTranslateInstance(screenArea.getX(), screenArea.getMaxY());
        t.scale(screenArea.getWidth() / bounds.getWidth(), -screenArea.getHeight() / bounds.getHeight());
        t.translate(-bounds.getMinX(), -bounds.getMinY());
        return t;
    }
}
