/*
 * Builds a GeoTools FeatureLayer from the data store configured in LayerShapeProperties by reading
 * every feature of one feature type into memory, clipping it to the map block's CRS bounds and
 * styling it. For WFS stores whose capabilities URL contains "&replace=1", the CRS is re-decoded
 * and the features are rebuilt when the axis order differs. createLayer clears and then refills
 * the cached feature source and CRS code, and getFeatureSource exposes that source afterwards. The
 * style is either one rule per category, when setCategoryFillList was called before createLayer,
 * or a single rule chosen from the geometry type plus an optional label.
 */
package ixtenix.panel.spatial;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import ixtenix.SVGFillArtist;
import ixtenix.block.MapBlock;
import ixtenix.block.MapBlockProperties;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.map.CrsCode;
import ixtenix.graphics.map.GeotoolsSymbolizerHelper;
import ixtenix.graphics.text.MapFill;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.PanelProperties;
import ixtenix.util.GeotoolsUtils;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.filter.Filter;
import org.geotools.api.filter.FilterFactory;
import org.geotools.api.filter.expression.Literal;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.style.FeatureTypeStyle;
import org.geotools.api.style.Fill;
import org.geotools.api.style.Graphic;
import org.geotools.api.style.Mark;
import org.geotools.api.style.Rule;
import org.geotools.api.style.Stroke;
import org.geotools.api.style.Style;
import org.geotools.api.style.StyleFactory;
import org.geotools.api.style.Symbolizer;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.wfs.WFSDataStore;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.map.FeatureLayer;
import org.geotools.map.Layer;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import util.SBException;

/**
 * LayerShape are facades for a mapgen.Layer containing filtered geometry from a
 * Shapefile. Note that the filtering occurs in this class and will use the
 * MapBlock's CrsCode to set constraints on the features.
 *
 */
public class LayerShape extends SBLayerFactory {

    private static final Logger LOGGER = Logger.getLogger(LayerShape.class.getName());

    /**
     * Filters and clips the in-memory features to the block's maximum bounds inside createLayer.
     */
    private final FeatureProcessor fp = new FeatureProcessor();
    private LayerShapeProperties p;
    /**
     * CrsCode of the block used for the last layer whose style was built. It is reset to null at
     * the start of every createLayer call.
     */
    private CrsCode crsForCachedLayer = null;
    /**
     * Filtered source behind the last built layer, returned by getFeatureSource. It is null until
     * createLayer reaches the point of caching it.
     */
    private SimpleFeatureSource cachedFeatureSource;
    /**
     * When non-null, createStyle uses per-category rules instead of the single geometry-based
     * rule. It only affects layers created after it is set.
     */
    private CategoryFillList categoryFillList = null;

    /**
     * Constructor
     *
     * @param template
     * @param panelOcc
     * @param block
     */
    public LayerShape(PanelTemplate template, PanelOcc panelOcc, MapBlock block) {
        // A missing panel occurrence is replaced by a new one keyed by the template's ID.
        super(template, (panelOcc != null) ? panelOcc : new PanelOcc(template.getID()), block);
        if (template != null) {
            // The template's properties must be a LayerShapeProperties, otherwise this cast throws
            // ClassCastException.
            p = (LayerShapeProperties) template.getProperties();
        } else {
            p = new LayerShapeProperties();
        }
    }

    public void setCategoryFillList(CategoryFillList list) {
        categoryFillList = list;
    }

    @Override
    public Layer createLayer(ChartProperties cp) {
        // Clearing the cache first means any early return leaves getFeatureSource empty instead of
        // exposing the previous layer's source.
        cachedFeatureSource = null;
        crsForCachedLayer = null;
        DataStore store = null;
        try {
            store = p.getDataStore();
            if (store == null) {
                LOGGER.warning("Could not create layer: null data store");
                return null;
            }
            LOGGER.fine("Store: " + store.toString());

            // Ask the datastore for the correct FeatureSource
            String featureTypeName;
            // A store with exactly one type uses that type whatever name is configured. Only
            // stores with several types, or none, fall back to the configured feature type name.
            if (store.getTypeNames().length == 1) {
                featureTypeName = store.getTypeNames()[0];
            } else {
                featureTypeName = p.getFeatureTypeName();
            }
            if (featureTypeName == null || featureTypeName.isEmpty()) {
                LOGGER.warning("Could not create layer: no feature type name");
                return null;
            }

            SimpleFeatureSource featureSource = store.getFeatureSource(featureTypeName);
            if (featureSource == null) {
                LOGGER.log(Level.WARNING, "Could not create layer: could not create featureSource for ''{0}''", featureTypeName);
                return null;
            }
            // A missing CRS is only logged, and layer creation carries on without it.
            if (featureSource.getSchema().getCoordinateReferenceSystem() == null) {
                LOGGER.log(Level.WARNING, "No CRS found for featureSource {0} from store {1}. Possibly missing .prj file for shapefiles?", new Object[]{featureSource.getName(), store});
            }

            // Read the features from the feature source
            ArrayList<SimpleFeature> featuresFromWFS = new ArrayList<>();
            // All features are read eagerly. A failure on a single feature is logged and that
            // feature is skipped.
            try ( SimpleFeatureIterator sfi = featureSource.getFeatures().features()) {
                while (sfi.hasNext()) {
                    try {
                        SimpleFeature f = sfi.next();
                        featuresFromWFS.add(f);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Could not create feature from featureSource: {0}", e.getMessage());
                    }
                }

            } catch (RuntimeException e) {
                // The cause's message is preferred because it usually names the underlying read
                // error. Features read before the failure are kept, and the method gives up only
                // if none were read.
                LOGGER.log(Level.SEVERE, "Could not read data from feature source: {0}", (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage());
                if (featuresFromWFS.isEmpty()) {
                    return null;
                }
            }
            //creating a feature collection and converting the data if necessary
            SimpleFeatureCollection featureCollection = DataUtilities.collection(featuresFromWFS);

            if (store instanceof WFSDataStore) {
                WFSDataStore wfsStore = (WFSDataStore) store;
                // Only WFS stores whose capabilities URL contains "&replace=1" get the axis-order
                // check. All other stores keep the collection as read.
                if (wfsStore.getWfsClient().getCapabilitiesURL().toString().contains("&replace=1")) {
                    try {
                        CoordinateReferenceSystem originalCRS = featureCollection.getSchema().getCoordinateReferenceSystem();
                        LOGGER.log(Level.FINE, "Original axis order = {0}", new Object[]{CRS.getAxisOrder(originalCRS)});

                        // With a full scan, lookupIdentifier finds an authority code for the CRS.
                        // Decoding it with longitudeFirst false yields the authority's own axis
                        // order, which is then compared with the original.
                        String identifier = CRS.lookupIdentifier(originalCRS, true);
                        CoordinateReferenceSystem newCRS = CRS.decode(identifier, false);
                        LOGGER.log(Level.FINE, "new axis order = {0}", new Object[]{CRS.getAxisOrder(newCRS)});

                        // When the orders differ, the collection is rebuilt from the original
                        // featureSource with the new CRS. Any failure here is logged and the
                        // unconverted collection is kept.
                        if (CRS.getAxisOrder(originalCRS) != CRS.getAxisOrder(newCRS)) {
                            featureCollection = GeotoolsUtils.buildNewFeatureCollectionWithCRS(featureSource, newCRS);
                            LOGGER.log(Level.FINE, "new features collection axis order = {0}", new Object[]{CRS.getAxisOrder(featureCollection.getSchema().getCoordinateReferenceSystem())});
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error occurred while trying to change the axis order", e);
                    }
                }
            }

            MapBlockProperties prop = getBlock().getProp();
            FeatureLayer l = null;

            try {
                // The collection is wrapped as a source so the processor can filter and clip it
                // against the block CRS's maximum bounds, which are derived from the WGS84
                // reference envelope.
                SimpleFeatureSource fs2 = DataUtilities.source(featureCollection);

                // Filter and clip features to MapBlockProperties x and y extents
                SimpleFeatureCollection features = fp.filterAndClipFeaturesToEnvelope(fs2, prop.getCrsCode().getMaxBounds(prop.getReferenceEnvelopeWGS84()));

                // If clipping removes everything, the full unclipped collection is drawn instead.
                // For example, data lying wholly outside the bounds still appears rather than
                // producing an empty layer.
                if (features.size() == 0) {
                    LOGGER.log(Level.WARNING, "No features found in filtered features - reverting to ALL features");
                    features = featureCollection;
                }
                // A null schema returns null, and no source is cached.
                if (features.getSchema() != null) {
                    if (features.getSchema().getCoordinateReferenceSystem() == null) {
                        LOGGER.log(Level.WARNING, "No CRS found!");
                    }
                    // The source is cached before the style is built because createStyle reads its
                    // schema. crsForCachedLayer is only recorded once the style has been built
                    // successfully.
                    cachedFeatureSource = DataUtilities.source(features);

                    // Create a suitable style
                    Style style = createStyle(cachedFeatureSource, cp);
                    // Record properties used to create the layer
                    crsForCachedLayer = prop.getCrsCode();
                    // Create the layer
                    l = new FeatureLayer(cachedFeatureSource, style);
                    return l;

                } else {
                    LOGGER.log(Level.WARNING, "No schema found in filtered features.");
                    return null;
                }
            } catch (Exception ex) {
                // Any failure in this block ends with l still null, because l is assigned only
                // just before the successful return.
                LOGGER.log(Level.SEVERE, "Error creating shape layer", ex);
            }
            return l;
        } catch (IOException | ShapeDataStoreException e) {
            // Store lookup and feature source failures end up here, and the method returns null.
            LOGGER.log(Level.SEVERE, "Exception while creating a Layer object from LayerShape with shape store name: " + p.getShapeStoreName(), e);
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp) {
        // LayerShape does not need to extract any data.
    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        // SBLayer's version asks the block to refresh this layer with the update's chart
        // properties.
        super.setData(e, update);
    }

    /**
     * Set up the style used to draw the shapes on the map
     *
     * @param featureSource
     * @param cp
     * @return
     */
    private Style createStyle(SimpleFeatureSource featureSource, ChartProperties cp) {
        // A single FeatureTypeStyle holds either the category rules or one rule. The chart
        // properties matter only for the single-rule path, where they size the label font.
        StyleFactory sf = CommonFactoryFinder.getStyleFactory();

        FeatureTypeStyle fts = sf.createFeatureTypeStyle();
        Rule rule;

        if (categoryFillList != null) {
            // Create rules for categorised fills
            List<Rule> rules = getCategoryFillRules();
            fts.rules().addAll(rules);
        } else {
            // Create a rule with a single symbolizer for the entire map
            rule = createRule(sf, featureSource, cp);
            fts.rules().add(rule);
        }

        Style style = sf.createStyle();
        style.featureTypeStyles().add(fts);
        return style;
    }

    /**
     * Builds one rule per category entry, matching features whose category property equals the
     * entry's value, followed by a fallback rule.
     */
    private List<Rule> getCategoryFillRules() {
        StyleFactory sf = CommonFactoryFinder.getStyleFactory();
        FilterFactory ff = CommonFactoryFinder.getFilterFactory();
        ArrayList<Rule> rules = new ArrayList<>();
        for (CategoryFillEntry entry : categoryFillList.getList()) {
            Rule rule = sf.createRule();

            //build the filter
            Filter f = ff.equal(ff.property(categoryFillList.getPropertyName()), ff.literal(entry.getValue()), false);
            rule.setFilter(f);

            MapFill fill = entry.getFill();

            if (fill.getType().getSvgString() != null) {
                SVGFillArtist artist = new SVGFillArtist();
                artist.loadSVGFromString(fill.getType().getSvgString());
                // Marker size and gap are scaled by 100 and truncated to whole pixels. For
                // example, a size of 0.25 gives 25 and a gap of 0.057 gives 5.
                int iconSize = (int) (fill.getMarkerSize() * 100f);
                int iconGap = (int) (fill.getMarkerGap() * 100f);
                ImageIcon iconFill = artist.buildIcon(iconSize, iconGap,
                        fill.getFillColour(), fill.getBackgroundColour());

                // Draw a solid background under the icon when a background colour is set
                if (fill.getBackgroundColour() != null) {
                    // This symbolizer is added before the icon, so the background is drawn beneath
                    // it and also carries the stroke.
                    rule.symbolizers().add(GeotoolsSymbolizerHelper.buildSolidColourSymbolizer(fill.getBackgroundColour(),
                            fill.getStrokeColour(), fill.getStrokeSize()));
                }

                rule.symbolizers().add(GeotoolsSymbolizerHelper.buildIconSymbolizer(iconFill,
                        fill.getMarkerSize(), fill.getFillColour(), fill.getStrokeColour(),
                        fill.getStrokeSize()));
            } else {
                // A fill without an SVG pattern becomes a single solid colour symbolizer using the
                // fill, stroke colour and stroke size.
                rule.symbolizers().add(GeotoolsSymbolizerHelper.buildSolidColourSymbolizer(fill.getFillColour(),
                        fill.getStrokeColour(), fill.getStrokeSize()));
            }

            rules.add(rule);
        }

        // Add a default rule for the ELSE filter
        Rule defaultRule = sf.createRule();
        // The fallback rule draws green polygons with a black 0.5-width outline, whatever the
        // geometry type.
        defaultRule.setName("default");
        Stroke st = sf.createStroke(ff.literal(Color.black), ff.literal(0.5f));
        Fill f = sf.createFill(ff.literal(Color.green), ff.literal(1));
        Symbolizer s = sf.createPolygonSymbolizer(st, f, null);
        defaultRule.symbolizers().add(s);
        // As an else rule, it applies only to features that none of the category rules above
        // matched.
        defaultRule.setElseFilter(true);
        rules.add(defaultRule);

        return rules;

    }

    /**
     * Create a rule for drawing the shapes on the map.
     *
     * @param sf GeoTools StyleFactory
     * @param featureSource
     * @param cp
     * @return Rule for use when rendering the feature source
     */
    private Rule createRule(StyleFactory sf, SimpleFeatureSource featureSource,
            ChartProperties cp) {

        // Fill and stroke stay null when their colours are unset, and the symbolizers below
        // receive those nulls.
        FilterFactory ff = CommonFactoryFinder.getFilterFactory();
        Symbolizer symbolizer = null;

        Fill fill = null;
        if (p.getFillColour() != null) {
            Literal literal = ff.literal(p.getFillColour());
            fill = sf.createFill(literal, ff.literal(1.0f));
        }

        Stroke stroke = null;
        if (p.getLineColour() != null) {
            stroke = sf.createStroke(ff.literal(p.getLineColour()), ff.literal(p.getLineWidth()));
        }

        // The symbolizer is created according to the shape's geometry type
        GeometryDescriptor geomDesc = featureSource.getSchema().getGeometryDescriptor();
        // The geometry attribute name is passed to each symbolizer so it draws from that
        // attribute.
        String geometryAttributeName = geomDesc.getLocalName();
        // findGeometryType returns one of the three constants, so the symbolizer is always
        // assigned.
        switch (findGeometryType(geomDesc)) {
            case POLYGON:
                symbolizer = sf.createPolygonSymbolizer(stroke, fill, geometryAttributeName);
                break;
            case LINE:
                symbolizer = sf.createLineSymbolizer(stroke, geometryAttributeName);
                break;
            case POINT:
                // Points are drawn as circle marks that share the rule's fill and stroke and are
                // sized by the configured point size.
                Mark mark = sf.getCircleMark();
                mark.setFill(fill);
                mark.setStroke(stroke);
                Graphic graphic = sf.createDefaultGraphic();
                // The default graphic's own symbols are removed so that only the circle mark is
                // drawn.
                graphic.graphicalSymbols().clear();
                graphic.graphicalSymbols().add(mark);
                graphic.setSize(ff.literal(p.getPointSize()));
                symbolizer = sf.createPointSymbolizer(graphic, geometryAttributeName);
                break;
        }

        Rule rule = sf.createRule();
        rule.symbolizers().add(symbolizer);

        if (p.getLabelAttribute() != null) {
            // Convert the font size from millimetres to points
            int fontSize = Math.round(cp.getFontSize(p.getLabelAttribute().getFontSize()) / 0.3527f);
            Symbolizer labelSymbolizer = GeotoolsUtils.createTextSymbolizer(p.getLabelAttribute().getAttributeName(),
                    cp.foreground, cp.font, fontSize);
            rule.symbolizers().add(labelSymbolizer);
        }
        return rule;
    }

    private enum GeomType {
        POLYGON, LINE, POINT;
    }

    /**
     * isAssignableFrom also accepts subclasses, so a LinearRing binding counts as LINE. Any other
     * binding, such as Point, MultiPoint or a generic Geometry, falls through to POINT.
     */
    private static GeomType findGeometryType(GeometryDescriptor geomDesc) {
        Class<?> clazz = geomDesc.getType().getBinding();

        if (Polygon.class.isAssignableFrom(clazz) || MultiPolygon.class.isAssignableFrom(clazz)) {
            return GeomType.POLYGON;

        } else if (LineString.class.isAssignableFrom(clazz) || MultiLineString.class.isAssignableFrom(clazz)) {
            return GeomType.LINE;

        } else {
            // all other geometries are considered POINT
            return GeomType.POINT;
        }
    }

    @Override
    public LayerShapeProperties getProperties() {
        return p;
    }

    @Override
    protected Class<? extends PanelProperties> getPropertiesClass() {
        return LayerShapeProperties.class;
    }

    @Override
    public String summaryString() {
        // SBLayer.getCaption uses this summary when the panel occurrence has no caption.
        return p.getShapeStoreName() + " / " + p.getFeatureTypeName();
    }

    @Override
    public Optional<SimpleFeatureSource> getFeatureSource() {
        return Optional.ofNullable(cachedFeatureSource);
    }

}
