// Stand-in for GeoTools' org.geotools.api.feature.type.GeometryDescriptor: name and type of the geometry attribute.
package org.geotools.api.feature.type;

public class GeometryDescriptor {

    private final String localName;
    private final GeometryType type;

    public GeometryDescriptor(String localName, Class<?> binding) {
        this.localName = localName;
        this.type = new GeometryType(binding);
    }

    public String getLocalName() {
        return localName;
    }

    public GeometryType getType() {
        return type;
    }
}
