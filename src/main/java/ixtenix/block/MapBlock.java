/*
 * Draws a map as a block: a GeoTools MapContent holds one GeoTools Layer per SBLayer, tracked in
 * mapLayers, and the chart's wells are drawn as marks over it. setData clears and rebuilds every
 * GeoTools layer, and refreshLayer rebuilds a single one; both go through putMapLayer. drawBlock
 * aims the viewport at the block's position, renders the map, then draws the clipped well marks
 * and the selection border. Adding an SBLayer does not put anything in mapContent, so setData must
 * run before drawing shows any layer.
 */
package ixtenix.block;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import ixtenix.core.BlockTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.graphics.map.DefaultMapLayerBuilder;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.ChartPanel;
import ixtenix.panel.spatial.LayerShape;
import ixtenix.panel.spatial.SBLayer;
import ixtenix.panel.spatial.SBLayerFactory;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.Layer;
import org.geotools.map.MapContent;
import org.geotools.map.MapViewport;
import org.locationtech.jts.geom.Envelope;

import model3.SBdb;
import model3.Well;
import model3.WellHeader;

import util.SBException;

/**A map of shape layers (SBLayer panels; the default world map when it has
 * none), with the chart's wells at their header locations.*/
public class MapBlock extends ChartBlockBase {

    /**Event argument: the map's data range changed, so the chart re-lays out.*/
    public static final Object SCALE_LIMITS_CHANGED_FLAG = new Object();
    /**
     * Fill colour handed to the lazily built default world layer.
     */
    private static final Color WORLD_FILL = new Color(225, 225, 205);
    /**Diameter of a well's location mark, mm.*/
    private static final float WELL_MARK = 1.6f;

    private MapBlockProperties prop = new MapBlockProperties();
    private final List<SBLayer> layers = new ArrayList<>();
    /**
     * Until setChartWellsSupplier is called, drawWells finds no wells to mark.
     */
    private Supplier<List<Well>> chartWellsSupplier = Collections::emptyList;
    private final MapContent mapContent = new MapContent();
    /**The GeoTools layer drawn for each SBLayer.*/
    private final Map<SBLayer, Layer> mapLayers = new IdentityHashMap<>();
    /**
     * Built once on first need and reused; it is never put in layers, so members() does not return
     * it.
     */
    private SBLayer defaultLayer;

    public MapBlock(SBdb sbdb, BlockTemplate template) {
        super(sbdb, template);
    }

    @Override
    public BlockType getBlockType() {
        return BlockType.MAP;
    }

    public MapBlockProperties getProp() {
        return prop;
    }

    public void setProperties(MapBlockProperties prop) {
        this.prop = prop;
        // The flag tells listeners that the width or height may have changed, so the chart can
        // re-lay out.
        setPropertyChanged(SCALE_LIMITS_CHANGED_FLAG);
        notifyListeners();
    }

    @Override
    public String getProperties() {
        return prop.getProperties();
    }

    public List<SBLayer> getLayers() {
        return layers;
    }

    public void addLayer(SBLayer layer) {
        // Only registers for events, which reach onChartEvent and go up to the chart; the GeoTools
        // layer is made later by setData or refreshLayer.
        layers.add(layer);
        layer.registerListener(this);
    }

    /**Gives the map the wells of the chart, to plot their locations.*/
    public void setChartWellsSupplier(Supplier<List<Well>> supplier) {
        this.chartWellsSupplier = supplier;
    }

    public List<Well> getChartWells() {
        return chartWellsSupplier.get();
    }

    /**Keeps the map's on-screen viewport at the block's chart position (mm).*/
    public void setViewportPosition(float x, float y) {
        MapViewport vp = mapContent.getViewport();
        // Converts mm to pixels; with a scale of 4, x = 10 mm gives a screen x of 40.
        float s = SBGraphics.scale;
        vp.setScreenArea(new Rectangle(Math.round(x * s), Math.round(y * s), Math.round(prop.width * s),
            Math.round(prop.height * s)));
        // Bounds are reset on every call, so changes to prop take effect at the next draw.
        vp.setBounds(getMapBounds());
    }

    /**@return the area shown (the whole valid area if the reference envelope is empty), in the map's CRS.*/
    private ReferencedEnvelope getMapBounds() {
        Envelope e = prop.getReferenceEnvelopeWGS84();
        // A reference envelope with zero or negative width or height falls back to the CRS's
        // maximum bounds, fitted to the block's shape.
        if (e.getWidth() <= 0 || e.getHeight() <= 0) {
            e = prop.fitToBlock(prop.getCrsCode().getMaxBounds(null));
        }
        return new ReferencedEnvelope(e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY(), prop.getCrsCode().getCRS());
    }

    /**Rebuilds the GeoTools layer of an SBLayer and repaints.*/
    public void refreshLayer(SBLayer layer, ChartProperties cp) {
        putMapLayer(layer, cp);
        setSoftChanged();
        notifyListeners();
    }

    /**Makes the layer's GeoTools layer and puts it in the map content in place of the old one.*/
    private void putMapLayer(SBLayer layer, ChartProperties cp) {
        // The layer's data is loaded first so that createLayer builds from current data.
        layer.setData(cp);
        if (layer instanceof LayerShape ls) {
            ls.setCategoryFillList(ls.getProperties().getCategoryFillList());
        }
        // Only SBLayerFactory layers produce a GeoTools layer; for any other layer, a previous
        // GeoTools layer is dropped.
        Layer l = layer instanceof SBLayerFactory f ? f.createLayer(cp) : null;
        Layer old = l != null ? mapLayers.put(layer, l) : mapLayers.remove(layer);
        List<Layer> list = mapContent.layers();
        // The old layer's index is kept so that a replacement draws at the same depth in the
        // stack.
        int i = old != null ? list.indexOf(old) : -1;
        if (l != null) {
            l.addMapLayerListener(layer);
            if (i >= 0) {
                list.set(i, l);
            } else {
                list.add(l);
            }
        } else if (i >= 0) {
            list.remove(i);
        }
        // The old layer is disposed only after it has left mapContent.
        if (old != null) {
            old.dispose();
        }
    }

    /**@return the layers drawn: the block's, or the default world map if it has none.*/
    private List<SBLayer> getMapLayers() {
        if (!layers.isEmpty()) {
            return layers;
        }
        if (defaultLayer == null) {
            defaultLayer = DefaultMapLayerBuilder.buildDefaultMapLayerShape(this, WORLD_FILL);
        }
        // The returned list is immutable when it holds the default layer.
        return List.of(defaultLayer);
    }

    @Override
    public Stream<ChartPanel> members() {
        return layers.stream().map(ChartPanel.class::cast);
    }

    @Override
    public float getWidth(ChartProperties cp) {
        return prop.width;
    }

    @Override
    public float getHeaderHeight(ChartProperties cp) {
        return 0;
    }

    @Override
    public float getTotalHeight(ChartProperties cp, Chart.Mode mode) {
        // In header-only mode the block has no height, since its header height is always zero.
        return mode == Chart.Mode.HEADER_ONLY ? 0 : prop.height;
    }

    @Override
    public void drawBlock(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode hMode, Chart.Mode vMode) {
        if (hMode == Chart.Mode.HEADER_ONLY || vMode == Chart.Mode.HEADER_ONLY) {
            return;
        }
        // Must precede renderMap and drawWells: drawWells reads the viewport's world-to-screen
        // transform set here.
        setViewportPosition(x, y);
        Rectangle2D.Float area = new Rectangle2D.Float(x, y, prop.width, prop.height);
        g.renderMap(mapContent, area);
        // The clip keeps well marks and names from spilling outside the map rectangle.
        g.setClip(x, y, prop.width, prop.height);
        drawWells(g, cp, area);
        g.setClip(null);
        // A selected block gets a blue thick border, a block that is only template-selected gets a
        // red thick one, and any other block gets a thin foreground one.
        boolean sel = isSelected() || isTemplateSelected();
        g.setColor(isSelected() ? Color.BLUE : sel ? Color.RED : cp.foreground);
        g.setStroke(sel ? 0.8f : 0.2f);
        g.drawRect(area);
        // Restores colour and stroke for whatever draws next.
        g.setColor(cp.foreground);
        g.setStroke(0.2f);
    }

    /**Marks the chart's wells that have a location, with their names.*/
    private void drawWells(SBGraphics g, ChartProperties cp, Rectangle2D.Float area) {
        AffineTransform t = mapContent.getViewport().getWorldToScreen();
        // A null transform means the viewport has no usable mapping yet, so no wells are drawn.
        if (t == null) {
            return;
        }
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        for (Well well : getChartWells()) {
            WellHeader h = well.getHeader();
            if (h == null || h.getLat_dec() == null || h.getLong_dec() == null) {
                continue;
            }
            // Longitude is x and latitude is y; the result is in pixels, so dividing by the scale
            // brings it back to mm.
            Point2D p = t.transform(new Point2D.Double(h.getLong_dec(), h.getLat_dec()), null);
            float px = (float) p.getX() / SBGraphics.scale;
            float py = (float) p.getY() / SBGraphics.scale;
            // Wells whose position falls outside the map rectangle are skipped.
            if (area.contains(px, py)) {
                g.setColor(cp.foreground);
                g.fillEllipse(px - WELL_MARK / 2, py - WELL_MARK / 2, WELL_MARK, WELL_MARK, h.getColour());
                // The name starts one mark-width to the right of the centre, lowered by half the
                // text height.
                g.drawString(well.getWellName(), px + WELL_MARK, py + g.stringHeightSB() / 2);
            }
        }
        g.setColor(cp.foreground);
    }

    /**Resolves the lithostrat unit of the properties and remakes the GeoTools layers.*/
    @Override
    public void setData(ChartProperties cp) throws SBException, SQLException, IOException {
        // The unit is resolved before any layer is rebuilt.
        prop.resolveUpperLithostratUnit(getDb());
        // Every old GeoTools layer is removed and disposed, including those whose SBLayer is no
        // longer present.
        for (Layer old : mapLayers.values()) {
            mapContent.layers().remove(old);
            old.dispose();
        }
        mapLayers.clear();
        for (SBLayer layer : getMapLayers()) {
            putMapLayer(layer, cp);
        }
    }

    @Override
    public void prepareData(ChartUpdate update) {
    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        // The event form reloads everything, using the update's chart properties.
        setData(update.getChartProperties());
    }

    @Override
    public void terminate() {
        super.terminate();
        // The map content is disposed after the listeners are released.
        mapContent.dispose();
    }

    @Override
    public String toString() {
        return template != null ? template.getName() : "Map";
    }
}
