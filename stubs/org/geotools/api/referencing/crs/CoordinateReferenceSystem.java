// Stand-in for GeoTools' org.geotools.api.referencing.crs.CoordinateReferenceSystem: identifier, name and axis order.
package org.geotools.api.referencing.crs;

import org.geotools.referencing.CRS.AxisOrder;

public class CoordinateReferenceSystem {

    private final String identifier;
    private final String name;
    private final AxisOrder axisOrder;

    /** @param identifier "EPSG:n", or null when the CRS is not known by code */
    public CoordinateReferenceSystem(String identifier, String name, AxisOrder axisOrder) {
        this.identifier = identifier;
        this.name = name;
        this.axisOrder = axisOrder;
    }

    public String getIdentifier() {
        return identifier;
    }

    public AxisOrder getAxisOrder() {
        return axisOrder;
    }

    @Override
    public String toString() {
        // GeoTools' real CRS objects print as WKT, not as name, code and axis order.
        return name + (identifier == null ? "" : " (" + identifier + ")") + " " + axisOrder;
    }
}
