/*
 * Holds the drawing settings of a map shape layer and converts them both to and from the
 * pipe-separated string and the numbered property list used for editing. The string constructor
 * fills fields by position and leaves the defaults for any parts that are missing;
 * getPropertiesString writes the same eight fields back in the same order. Property index 0 is the
 * shape store, so indices 1–8 of getProperty and setProperty correspond to string positions 0–7.
 * The category-fill text is kept raw and parsed into fills only when getCategoryFillList is
 * called.
 */
package ixtenix.panel.spatial;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ixtenix.core.ChartProperties.FontSize;
import ixtenix.graphics.text.MapFill;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelType;

import org.geotools.api.data.DataStore;

import util.ColourUtils;

/**Settings of a map shape layer. The shape store is held by the template's
 * shape_id column; the string is featureType|lineColour|fillColour|lineWidth|
 * pointSize|labelAttribute|labelFontSize|categoryFills| (colours null: not drawn, label
 * attribute empty: no labels; sizes in points; categoryFills "attribute;value=r,g,b;..."
 * fills the features by the value of an attribute, empty: one fill).*/
public class LayerShapeProperties extends PanelProperties {

    /**
     * PROP_NAMES and PROP_CLASSES run in parallel, so index n names and types property n;
     * getnProps reports nine.
     */
    private static final String[] PROP_NAMES = {"Shape store", "Feature type", "Line colour", "Fill colour",
        "Line width", "Point size", "Label attribute", "Label font size", "Category fills"};
    private static final Class<?>[] PROP_CLASSES = {SBShapeStore.class, String.class, Color.class, Color.class,
        Float.class, Float.class, String.class, FontSize.class, String.class};

    /**The feature attribute written beside each shape, in one of the chart's font sizes.*/
    public record LabelAttribute(String getAttributeName, FontSize getFontSize) {
    }

    private SBShapeStore shapeStore;
    private String featureTypeName;
    /**
     * These defaults stay in place when the string is short; for example, a string holding only a
     * feature type leaves black lines of width 0.5 and 4-point points.
     */
    private Color lineColour = Color.BLACK;
    private Color fillColour;
    private float lineWidth = 0.5f;
    private float pointSize = 4;
    private String labelAttribute;
    private FontSize labelFontSize = FontSize.SMALL;
    private String categoryFills;

    public LayerShapeProperties() {
        super(PanelType.SHAPE);
    }

    /**@param store the shape store (template's shape_id), or null*/
    public LayerShapeProperties(String props, SBShapeStore store) {
        this();
        shapeStore = store;
        String[] s = split(props);
        // Parts beyond the eighth fall into the default branch and are ignored.
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> featureTypeName = s[i].isEmpty() ? null : s[i];
                case 1 -> lineColour = ColourUtils.getColour(s[i]);
                case 2 -> fillColour = ColourUtils.getColour(s[i]);
                // Float.parseFloat throws NumberFormatException on an empty or non-numeric part,
                // so such a string makes construction fail.
                case 3 -> lineWidth = Float.parseFloat(s[i]);
                case 4 -> pointSize = Float.parseFloat(s[i]);
                case 5 -> labelAttribute = s[i].isEmpty() ? null : s[i];
                // FontSize.valueOf accepts only the exact name of a constant and throws
                // IllegalArgumentException otherwise.
                case 6 -> labelFontSize = FontSize.valueOf(s[i]);
                case 7 -> categoryFills = s[i].isEmpty() ? null : s[i];
                default -> { }
            }
        }
    }

    /**Opens the data store of the shape store (initialised by the ShapeStoreService).*/
    public DataStore getDataStore() throws IOException, ShapeDataStoreException {
        // Without a store this throws instead of returning null, so callers always get an open
        // store or an exception.
        if (shapeStore == null) {
            throw new ShapeDataStoreException("No shape store set");
        }
        return shapeStore.openDataStore();
    }

    public SBShapeStore getShapeStore() {
        return shapeStore;
    }

    public String getShapeStoreName() {
        return shapeStore != null ? shapeStore.getName() : null;
    }

    @Override
    public int getShapeStoreID() {
        // Returns 0 when no store is set.
        return shapeStore != null ? shapeStore.getShapeStoreID() : 0;
    }

    public String getFeatureTypeName() {
        return featureTypeName;
    }

    public Color getLineColour() {
        return lineColour;
    }

    public Color getFillColour() {
        return fillColour;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public float getPointSize() {
        return pointSize;
    }

    /**@return the label attribute, or null for no labels.*/
    public LabelAttribute getLabelAttribute() {
        // A new record is built on each call from the attribute and the font size.
        return labelAttribute != null ? new LabelAttribute(labelAttribute, labelFontSize) : null;
    }

    /**@return solid fills by attribute value, outlined in the line colour, or null for one fill.*/
    public CategoryFillList getCategoryFillList() {
        if (categoryFills == null) {
            return null;
        }
        // The first part is the attribute name and each later part is value=colour. Every later
        // part must contain '='; it is split at the last '=', so a value may itself contain '=',
        // e.g. "a=b=255,0,0" gives value "a=b".
        String[] s = categoryFills.split(";");
        List<CategoryFillEntry> list = new ArrayList<>();
        for (int i = 1; i < s.length; i++) {
            int eq = s[i].lastIndexOf('=');
            // Each value gets a solid fill outlined in the layer's current line colour and width,
            // so changing those also changes the category outlines.
            list.add(new CategoryFillEntry(s[i].substring(0, eq), new MapFill(MapFill.Type.SOLID, 0, 0,
                ColourUtils.getColour(s[i].substring(eq + 1)), null, lineColour, lineWidth)));
        }
        // With only an attribute name, such as "type", the list is empty.
        return new CategoryFillList(s[0], list);
    }

    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    @Override
    public String getPropertyName(int nProp) {
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp) {
        // The default branch makes index 8 and any larger index return the category fills.
        return switch (nProp) {
            case 0 -> shapeStore;
            case 1 -> featureTypeName;
            case 2 -> lineColour;
            case 3 -> fillColour;
            case 4 -> lineWidth;
            case 5 -> pointSize;
            case 6 -> labelAttribute;
            case 7 -> labelFontSize;
            default -> categoryFills;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Returns false, changing nothing, when the value equals the current one or is null for a
        // property that does not allow null.
        if (Objects.equals(prop, getProperty(nProp)) || prop == null && !allowNull(nProp)) {
            return false;
        }
        switch (nProp) {
            case 0 -> shapeStore = (SBShapeStore) prop;
            case 1 -> featureTypeName = (String) prop;
            case 2 -> lineColour = (Color) prop;
            case 3 -> fillColour = (Color) prop;
            case 4 -> lineWidth = toFloat(prop);
            case 5 -> pointSize = toFloat(prop);
            // Empty strings are stored as null, so an empty label attribute turns labels off and
            // an empty category-fill text means one fill for all features.
            case 6 -> labelAttribute = prop == null || prop.toString().isEmpty() ? null : prop.toString();
            case 7 -> labelFontSize = (FontSize) prop;
            default -> categoryFills = prop == null || prop.toString().isEmpty() ? null : prop.toString();
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return PROP_CLASSES[nProp];
    }

    @Override
    public boolean allowNull(int nProp) {
        // Null is allowed for the store, the feature type, both colours (indices 0–3), the label
        // attribute and the category fills, but not for the sizes or the font size.
        return nProp <= 3 || nProp == 6 || nProp == 8;
    }

    @Override
    public String getPropertiesString() {
        // The order matches the constructor's positions 0–7, so the string it writes reads back
        // into the same settings.
        return join(featureTypeName, lineColour, fillColour, lineWidth, pointSize, labelAttribute, labelFontSize, categoryFills);
    }

    @Override
    public PanelProperties copy() {
        // Copies by building a default instance and then taking this one's values through copy.
        LayerShapeProperties p = new LayerShapeProperties();
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}
