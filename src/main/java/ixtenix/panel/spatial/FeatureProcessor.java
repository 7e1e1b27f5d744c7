/*
 * Reads every feature of a source and keeps those whose geometry meets an envelope, cutting any
 * geometry that reaches past the envelope to the envelope's box. Features with no geometry, or
 * that are left empty after cutting, are dropped, while IDs and attributes are kept unchanged.
 * When an intersection fails with a topology error, the geometry is rebuilt with a zero-width
 * buffer and cut again.
 */
package ixtenix.panel.spatial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

/** Keeps the features that meet an envelope, with their geometries cut to it. */
public class FeatureProcessor {

    private static final Logger LOGGER = Logger.getLogger(FeatureProcessor.class.getName());

    /** The envelope is in the features' coordinates; the result keeps the source's schema. */
    public SimpleFeatureCollection filterAndClipFeaturesToEnvelope(SimpleFeatureSource source, ReferencedEnvelope envelope)
            throws IOException {
        List<SimpleFeature> kept = new ArrayList<>();
        // try-with-resources closes the iterator, releasing the source's resources even when
        // reading throws.
        try (SimpleFeatureIterator it = source.getFeatures().features()) {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                Geometry g = f.getDefaultGeometry();
                // The cheap bounding-box test comes first, so features whose box misses the
                // envelope never reach the costlier intersection.
                if (g == null || !envelope.intersects(g.getEnvelopeInternal())) {
                    continue;
                }
                // Geometries whose box lies wholly inside the envelope are kept as they are; only
                // those crossing its edge are cut.
                if (!envelope.covers(g.getEnvelopeInternal())) {
                    g = clip(g, envelope);
                }
                // A cut can be empty when the bounding box touches the envelope but the shape
                // itself does not.
                if (!g.isEmpty()) {
                    kept.add(new SimpleFeature(f.getID(), f.getFeatureType(), g, f.getAttributes()));
                }
            }
        }
        return new SimpleFeatureCollection(source.getSchema(), kept);
    }

    private static Geometry clip(Geometry g, ReferencedEnvelope envelope) {
        Geometry box = g.getFactory().toGeometry(envelope);
        try {
            return g.intersection(box);
        } catch (TopologyException e) {
            LOGGER.log(Level.FINE, "Repairing invalid geometry before clipping: {0}", e.getMessage());
            // buffer(0) rebuilds an invalid polygon, such as a self-intersecting one, into a valid
            // one; if the second intersection also fails, the exception propagates to the caller.
            return g.buffer(0).intersection(box);
        }
    }
}
