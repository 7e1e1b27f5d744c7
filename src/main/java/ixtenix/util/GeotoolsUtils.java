/*
 * Helpers that bridge GeoTools features and styling. Copying a feature source into a collection
 * under another CRS only relabels the schema and, when the axis order differs, swaps each
 * coordinate's x and y; no reprojection is done. Text labels are built as a symbolizer that reads
 * its text from a feature attribute.
 */
package ixtenix.util;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.filter.FilterFactory;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.style.StyleFactory;
import org.geotools.api.style.Symbolizer;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Geometry;

public final class GeotoolsUtils {

    private GeotoolsUtils() {
    }

    /**
     * The source's features in the given CRS. Only the axis order can change: when it differs from the source's,
     * x and y of every coordinate are swapped.
     */
    public static SimpleFeatureCollection buildNewFeatureCollectionWithCRS(SimpleFeatureSource source,
            CoordinateReferenceSystem crs) throws IOException {
        SimpleFeatureType old = source.getSchema();
        // Keeps the type name and geometry descriptor; only the CRS of the schema changes.
        SimpleFeatureType type = new SimpleFeatureType(old.getTypeName(), crs, old.getGeometryDescriptor());
        // Example: a source in east-north order and a target in north-east order give swap = true,
        // so a point (10, 50) becomes (50, 10).
        boolean swap = CRS.getAxisOrder(old.getCoordinateReferenceSystem()) != CRS.getAxisOrder(crs);
        List<SimpleFeature> features = new ArrayList<>();
        try (SimpleFeatureIterator it = source.getFeatures().features()) {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                Geometry g = f.getDefaultGeometry();
                if (swap && g != null) {
                    // The swap works on a copy, leaving the source feature's geometry unchanged.
                    g = g.copy();
                    g.apply((CoordinateFilter) c -> {
                        double x = c.x;
                        c.x = c.y;
                        c.y = x;
                    });
                    // JTS requires this after coordinates are edited in place, so cached values
                    // such as the envelope are recomputed.
                    g.geometryChanged();
                }
                // The feature ID and attribute values are carried over; only the geometry and type
                // are new.
                features.add(new SimpleFeature(f.getID(), type, g, f.getAttributes()));
            }
        }
        return new SimpleFeatureCollection(type, features);
    }

    /** Labels features with the attribute's value, in the font family and colour, size in points. */
    public static Symbolizer createTextSymbolizer(String attributeName, Color colour, String font, int size) {
        StyleFactory sf = CommonFactoryFinder.getStyleFactory();
        FilterFactory ff = CommonFactoryFinder.getFilterFactory();
        // The fill uses the colour at opacity 1, and the label text is the value of the named
        // attribute.
        return sf.createTextSymbolizer(sf.createFill(ff.literal(colour), ff.literal(1f)), new Font(font, Font.PLAIN, size),
                ff.property(attributeName), null);
    }
}
