package ixtenix.panel.spatial;

import java.util.Optional;

import ixtenix.block.MapBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.map.Layer;

/**A map layer that makes its own GeoTools layer, which the map block draws.*/
public abstract class SBLayerFactory extends SBLayer {

    protected SBLayerFactory(PanelTemplate template, PanelOcc panelOcc, MapBlock block) {
        super(template, panelOcc, block);
    }

    /**@return a new GeoTools layer of the current properties, or null if it cannot be made.*/
    public abstract Layer createLayer(ChartProperties cp);

    /**@return the features of the last layer made, if any.*/
    public abstract Optional<SimpleFeatureSource> getFeatureSource();
}
