// Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureIterator: iterates a feature collection.
package org.geotools.data.simple;

import java.util.Iterator;

import org.geotools.api.feature.simple.SimpleFeature;

public class SimpleFeatureIterator implements AutoCloseable {

    private final Iterator<SimpleFeature> it;

    SimpleFeatureIterator(Iterator<SimpleFeature> it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public SimpleFeature next() {
        return it.next();
    }

    @Override
    public void close() {
        // nothing held open: the features are in memory
    }
}
