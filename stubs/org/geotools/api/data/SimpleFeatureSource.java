// Stand-in for GeoTools' org.geotools.api.data.SimpleFeatureSource: gives access to one feature collection.
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;

public class SimpleFeatureSource {

    private final SimpleFeatureCollection features;

    public SimpleFeatureSource(SimpleFeatureCollection features) {
        this.features = features;
    }

    public SimpleFeatureType getSchema() {
        return features.getSchema();
    }

    /**
     * Returns a plain String here; GeoTools' getName returns a Name.
     */
    public String getName() {
        return getSchema() == null ? null : getSchema().getTypeName();
    }

    public SimpleFeatureCollection getFeatures() throws IOException {
        return features;
    }
}
