package ixtenix.graphics.map;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Envelope;

/** The coordinate systems a map block can be drawn in, with the area (in WGS 84) each can show. */
public enum CrsCode {
    WGS84("EPSG:4326", new Envelope(-180, 180, -90, 90));

    private final String code;
    private final Envelope validArea;

    CrsCode(String code, Envelope validArea) {
        this.code = code;
        this.validArea = validArea;
    }

    /** The CRS with longitude (x) first, as maps are drawn. */
    public CoordinateReferenceSystem getCRS() {
        return CRS.decode(code, true);
    }

    /**
     * The part of the WGS 84 envelope (longitude first) that this CRS can show; the whole valid area if the
     * envelope is null or empty.
     */
    public ReferencedEnvelope getMaxBounds(Envelope envelopeWGS84) {
        ReferencedEnvelope result = new ReferencedEnvelope(validArea.getMinX(), validArea.getMaxX(),
                validArea.getMinY(), validArea.getMaxY(), CRS.decode("EPSG:4326", true));
        if (envelopeWGS84 != null && !envelopeWGS84.isNull()) {
            result.init(validArea.intersection(envelopeWGS84));
        }
        return result;
    }
}
