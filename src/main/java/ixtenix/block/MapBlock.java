package ixtenix.block;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import ixtenix.core.BlockTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.ChartPanel;
import ixtenix.panel.spatial.SBLayer;

import model3.SBdb;
import model3.Well;

import util.SBException;

/**A map of shape layers (SBLayer panels); may show the chart's wells.*/
public class MapBlock extends ChartBlockBase {

    /**Event argument: the map's data range changed, so the chart re-lays out.*/
    public static final Object SCALE_LIMITS_CHANGED_FLAG = new Object();

    private MapBlockProperties prop = new MapBlockProperties();
    private final List<SBLayer> layers = new ArrayList<>();
    private Supplier<List<Well>> chartWellsSupplier = Collections::emptyList;
    private float viewportX;
    private float viewportY;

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
        viewportX = x;
        viewportY = y;
    }

    /**Rebuilds the GeoTools layer of an SBLayer and repaints.*/
    public void refreshLayer(SBLayer layer, ChartProperties cp) {
        // TODO fill: replace the layer's GeoTools layer in the map content with one
        // made by layer.createLayer(cp) (for SBLayerFactory layers)
        layer.setData(cp);
        setSoftChanged();
        notifyListeners();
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
        return mode == Chart.Mode.HEADER_ONLY ? 0 : prop.height;
    }

    @Override
    public void drawBlock(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode hMode, Chart.Mode vMode) {
        // TODO fill: draw the layers' map content clipped to x,y,width,height
        // (g.renderMap), then the chart wells' locations and a frame
    }

    @Override
    public void setData(ChartProperties cp) throws SBException, SQLException, IOException {
        for (SBLayer layer : layers) {
            layer.setData(cp);
        }
    }

    @Override
    public void prepareData(ChartUpdate update) {
    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        setData(update.getChartProperties());
    }

    @Override
    public String toString() {
        return template != null ? template.getName() : "Map";
    }
}
