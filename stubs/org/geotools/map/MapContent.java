// Stand-in for GeoTools' org.geotools.map.MapContent: holds the layers and viewport of a map.
package org.geotools.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapContent {

    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    private final MapViewport viewport = new MapViewport();

    public boolean addLayer(Layer layer) {
        return layer != null && !layers.contains(layer) && layers.add(layer);
    }

    /** The layers, bottom first; the list may be changed. */
    public List<Layer> layers() {
        return layers;
    }

    public MapViewport getViewport() {
        return viewport;
    }

    /** Disposes of every layer and removes it. */
    public void dispose() {
        layers.forEach(Layer::dispose);
        layers.clear();
    }
}
