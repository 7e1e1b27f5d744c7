// Stand-in for GeoTools' org.geotools.geometry.jts.ReferencedEnvelope: a JTS envelope with its CRS.
package org.geotools.geometry.jts;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Envelope;

public class ReferencedEnvelope extends Envelope {

    private final CoordinateReferenceSystem crs;

    /** An empty envelope. */
    public ReferencedEnvelope(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
        // Stores any CRS without checks; GeoTools throws when the CRS isn't two-dimensional.
        super(x1, x2, y1, y2);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
