// Stand-in for GeoTools' org.geotools.api.feature.type.GeometryType: the JTS class of a geometry attribute.
package org.geotools.api.feature.type;

public class GeometryType {

    private final Class<?> binding;

    public GeometryType(Class<?> binding) {
        this.binding = binding;
    }

    public Class<?> getBinding() {
        return binding;
    }
}
