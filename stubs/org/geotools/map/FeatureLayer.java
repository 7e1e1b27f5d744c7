// Stand-in for GeoTools' org.geotools.map.FeatureLayer: features drawn with a style.
package org.geotools.map;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.style.Style;

public class FeatureLayer extends Layer {

    private final SimpleFeatureSource featureSource;
    private final Style style;

    public FeatureLayer(SimpleFeatureSource featureSource, Style style) {
        this.featureSource = featureSource;
        this.style = style;
    }

    public SimpleFeatureSource getFeatureSource() {
        return featureSource;
    }

    public Style getStyle() {
        return style;
    }
}
