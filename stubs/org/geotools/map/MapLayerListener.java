// Stand-in for GeoTools' org.geotools.map.MapLayerListener: told when a layer changes, shows, hides or is disposed.
package org.geotools.map;

public interface MapLayerListener {

    void layerChanged(MapLayerEvent event);

    void layerShown(MapLayerEvent event);

    void layerHidden(MapLayerEvent event);

    void layerSelected(MapLayerEvent event);

    void layerDeselected(MapLayerEvent event);

    void layerPreDispose(MapLayerEvent event);
}
