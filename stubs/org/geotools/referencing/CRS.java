// Stand-in for GeoTools' org.geotools.referencing.CRS: decodes the EPSG codes used here and reads .prj WKT.
package org.geotools.referencing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public final class CRS {

    public enum AxisOrder {
        EAST_NORTH, NORTH_EAST, INAPPLICABLE
    }

    private static final Pattern EPSG_AUTHORITY = Pattern.compile("AUTHORITY\\[\"EPSG\",\\s*\"(\\d+)\"\\]\\s*\\]\\s*$");
    private static final Pattern FIRST_NAME = Pattern.compile("\"([^\"]*)\"");

    private CRS() {
    }

    /** Same as {@code decode(code, false)}: EPSG geographic codes put latitude first. */
    public static CoordinateReferenceSystem decode(String code) {
        return decode(code, false);
    }

    /**
     * Decodes "EPSG:n" (also "urn:ogc:def:crs:EPSG::n"); known: 4326 (WGS 84) and 3857 (Pseudo-Mercator).
     *
     * @param longitudeFirst put longitude first in a geographic CRS
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) {
        String number = code.substring(code.lastIndexOf(':') + 1).trim();
        return switch (number) {
            case "4326" -> new CoordinateReferenceSystem("EPSG:4326", "WGS 84",
                    longitudeFirst ? AxisOrder.EAST_NORTH : AxisOrder.NORTH_EAST);
            case "3857" -> new CoordinateReferenceSystem("EPSG:3857", "WGS 84 / Pseudo-Mercator", AxisOrder.EAST_NORTH);
            default -> throw new IllegalArgumentException("Unknown CRS code: " + code);
        };
    }

    /** The "EPSG:n" identifier of the CRS, or null if it has none. */
    public static String lookupIdentifier(CoordinateReferenceSystem crs, boolean fullScan) {
        return crs == null ? null : crs.getIdentifier();
    }

    public static AxisOrder getAxisOrder(CoordinateReferenceSystem crs) {
        return crs == null ? AxisOrder.INAPPLICABLE : crs.getAxisOrder();
    }

    /**
     * Reads a WKT1 CRS (as in a shapefile's .prj). The axes are x=easting/longitude, y=northing/latitude.
     * The EPSG code comes from a closing AUTHORITY, or is recognised for WGS 84 and Pseudo-Mercator.
     */
    public static CoordinateReferenceSystem parseWKT(String wkt) {
        wkt = wkt.trim();
        Matcher nameMatcher = FIRST_NAME.matcher(wkt);
        String name = nameMatcher.find() ? nameMatcher.group(1) : wkt;
        Matcher m = EPSG_AUTHORITY.matcher(wkt);
        String code = m.find() ? "EPSG:" + m.group(1) : null;
        String upper = wkt.toUpperCase().replace(' ', '_');
        if (code == null && upper.startsWith("GEOGCS") && (upper.contains("WGS_1984") || upper.contains("WGS_84"))) {
            code = "EPSG:4326";
        } else if (code == null && upper.startsWith("PROJCS")
                && (upper.contains("MERCATOR_AUXILIARY_SPHERE") || upper.contains("PSEUDO-MERCATOR"))) {
            code = "EPSG:3857";
        }
        return new CoordinateReferenceSystem(code, name, AxisOrder.EAST_NORTH);
    }
}
