// Stand-in for GeoTools' org.geotools.api.feature.simple.SimpleFeature: a JTS geometry with named attributes.
package org.geotools.api.feature.simple;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;

public class SimpleFeature {

    private final String id;
    private final SimpleFeatureType type;
    private final Geometry geometry;
    private final Map<String, Object> attributes;

    public SimpleFeature(String id, SimpleFeatureType type, Geometry geometry, Map<String, Object> attributes) {
        this.id = id;
        this.type = type;
        this.geometry = geometry;
        this.attributes = attributes;
    }

    public String getID() {
        return id;
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    public Geometry getDefaultGeometry() {
        return geometry;
    }

    /** The attributes other than the geometry, in their stored order. */
    public Map<String, Object> getAttributes() {
        // Gives a name-keyed map without the geometry here; GeoTools returns a List of all values
        // including it.
        return attributes;
    }

    public Object getAttribute(String name) {
        if (type.getGeometryDescriptor() != null && type.getGeometryDescriptor().getLocalName().equals(name)) {
            return geometry;
        }
        return attributes.get(name);
    }
}
