// Stand-in for GeoTools' org.geotools.api.feature.simple.SimpleFeatureType: name, CRS and geometry of a feature type.
package org.geotools.api.feature.simple;

import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureType {

    private final String typeName;
    private final CoordinateReferenceSystem crs;
    private final GeometryDescriptor geometryDescriptor;

    public SimpleFeatureType(String typeName, CoordinateReferenceSystem crs, GeometryDescriptor geometryDescriptor) {
        this.typeName = typeName;
        this.crs = crs;
        this.geometryDescriptor = geometryDescriptor;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The CRS is stored apart from the geometry descriptor here; GeoTools takes it from the
     * default geometry.
     */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    public GeometryDescriptor getGeometryDescriptor() {
        return geometryDescriptor;
    }
}
