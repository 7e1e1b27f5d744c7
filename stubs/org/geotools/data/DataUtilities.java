// Stand-in for GeoTools' org.geotools.data.DataUtilities: wraps features in memory.
package org.geotools.data;

import java.util.List;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.simple.SimpleFeatureCollection;

public final class DataUtilities {

    private DataUtilities() {
    }

    /** A collection of the features; its schema is the first feature's type (null when empty). */
    public static SimpleFeatureCollection collection(List<SimpleFeature> features) {
        return new SimpleFeatureCollection(features.isEmpty() ? null : features.get(0).getFeatureType(), features);
    }

    public static SimpleFeatureSource source(SimpleFeatureCollection collection) {
        return new SimpleFeatureSource(collection);
    }
}
