// Stand-in for GeoTools' org.geotools.map.Layer: a visible or hidden map layer with its listeners.
package org.geotools.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public abstract class Layer {

    private final List<MapLayerListener> listeners = new CopyOnWriteArrayList<>();
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            fire(visible ? MapLayerListener::layerShown : MapLayerListener::layerHidden);
        }
    }

    public void addMapLayerListener(MapLayerListener listener) {
        listeners.add(listener);
    }

    public void removeMapLayerListener(MapLayerListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that the layer is going away and forgets them. */
    public void dispose() {
        fire(MapLayerListener::layerPreDispose);
        listeners.clear();
    }

    private void fire(BiConsumer<MapLayerListener, MapLayerEvent> call) {
        MapLayerEvent e = new MapLayerEvent(this);
        listeners.forEach(l -> call.accept(l, e));
    }
}
