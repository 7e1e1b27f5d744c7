// Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureCollection: an in-memory list of features.
package org.geotools.data.simple;

import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.geometry.jts.ReferencedEnvelope;

/**
 * A concrete class holding an unmodifiable copy of the list (List.copyOf rejects null features),
 * whereas GeoTools declares SimpleFeatureCollection as an interface.
 */
public class SimpleFeatureCollection {

    private final SimpleFeatureType schema;
    private final List<SimpleFeature> features;

    public SimpleFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
        this.schema = schema;
        this.features = List.copyOf(features);
    }

    public SimpleFeatureType getSchema() {
        return schema;
    }

    public SimpleFeatureIterator features() {
        return new SimpleFeatureIterator(features.iterator());
    }

    public int size() {
        return features.size();
    }

    /** Envelope of all geometries, in the schema's CRS. */
    public ReferencedEnvelope getBounds() {
        ReferencedEnvelope env = new ReferencedEnvelope(schema == null ? null : schema.getCoordinateReferenceSystem());
        features.forEach(f -> {
            if (f.getDefaultGeometry() != null) {
                env.expandToInclude(f.getDefaultGeometry().getEnvelopeInternal());
            }
        });
        return env;
    }
}
