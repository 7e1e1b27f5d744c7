// Stand-in for GeoTools' org.geotools.map.MapLayerEvent: the layer an event comes from.
package org.geotools.map;

import java.util.EventObject;

public class MapLayerEvent extends EventObject {

    public MapLayerEvent(Layer source) {
        super(source);
    }
}
