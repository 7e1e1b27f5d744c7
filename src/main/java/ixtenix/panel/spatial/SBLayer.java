package ixtenix.panel.spatial;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.MapBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.ChartPanel;

import org.geotools.map.MapLayerEvent;
import org.geotools.map.MapLayerListener;

import util.SBException;

/**
 * SBLayer is an abstraction (Bridge) between SB and Geotools.
 *
 */
public abstract class SBLayer extends ChartPanel implements MapLayerListener {

    private static final Logger LOGGER = Logger.getLogger(SBLayer.class.getName());

    /**
     * Fixed at construction; every refresh from setData goes through this block.
     */
    private final MapBlock block;

    public SBLayer(PanelTemplate template, PanelOcc panelOcc, MapBlock block) {
        super(template, panelOcc);
        this.block = block;
    }

    @Override
    public MapBlock getBlock() {
        return this.block;
    }

    /**
     * No data to prepare here; layers get their data through setData.
     */
    @Override
    public void prepareData(ChartUpdate update) {
        // nothing to do here
    }

    public abstract void setData(ChartProperties cp);

    /**
     * Calls getBlock().refreshLayer(this, update.getChartProperties());
     *
     * @param e
     * @param update
     * @throws util.SBException
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        // The event is not used. The block redraws this layer from the update's chart properties.
        getBlock().refreshLayer(this, update.getChartProperties());
    }

    /**
     * SBLayer does not support setting an outline here.
     *
     * @param outline
     */
    @Override
    public void setOutline(boolean outline) {
        // Do nothing
    }

    @Override
    public String toString() {
        // Includes the template's type, name and ID so that log lines such as the layerChanged
        // message identify the layer. Without a template the default form is used.
        if (getTemplate() != null) {
            return getClass().getName() + ":" + getTemplate().getType() + ":" + getTemplate().getName() + ":" + getTemplate().getID();
        } else {
            return super.toString();
        }
    }

    /**
     * Subclasses should implement this method so that debug logs are more
     * reader-friendly.
     *
     * @return String describing the layer
     */
    public abstract String summaryString();

    /**
     * Not implemented.
     *
     * @param cp SBChartProperties
     */
    public void putKeyData(ChartProperties cp) {
    }

    /**
     * Returns the caption of the panel occurrence, or the panel type noun and
     * the layer summary if no caption is set.
     *
     * @return the caption of the layer
     */
    public String getCaption() {
        String cap = getPanelOcc().getCaption();
        // A null or empty caption falls back to the panel noun followed by summaryString().
        if (cap == null || cap.isEmpty()) {
            cap = getPanelType().getNoun() + " : " + summaryString();
        }
        return cap;
    }

    @Override
    public void layerChanged(MapLayerEvent mle) {
        // The listener callbacks only log at FINE and change no state.
        LOGGER.log(Level.FINE, "{0} - Layer changed", this);
    }

    @Override
    public void layerShown(MapLayerEvent mle) {
        LOGGER.log(Level.FINE, "Layer shown");
    }

    @Override
    public void layerHidden(MapLayerEvent mle) {
        LOGGER.log(Level.FINE, "Layer hidden");
    }

    @Override
    public void layerSelected(MapLayerEvent mle) {
        LOGGER.log(Level.FINE, "Layer selected");
    }

    @Override
    public void layerDeselected(MapLayerEvent mle) {
        LOGGER.log(Level.FINE, "Layer deselected");
    }

    @Override
    public void layerPreDispose(MapLayerEvent mle) {
        LOGGER.log(Level.FINE, "{0} - Disposing layer", this);
    }
}
