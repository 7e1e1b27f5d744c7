/*
 * Holds the settings of a chart key and turns them into a flat list of legend entries for drawing.
 * Each boolean flag switches one section on or off; draw has generateItemList walk the chart's key
 * data section by section, adding a heading item and then one item per entry, and passes the list
 * with the border flag to the inherited draw. The settings round-trip through a pipe-separated
 * string: getProperties writes fourteen fields in a fixed order and the String constructor reads
 * them back by position, so both must change together. equals and hashCode cover the same fourteen
 * fields.
 */
package ixtenix.core;

import com.stratadata.model3.scheme.Boundary;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;
import com.stratadata.model3.well.sample.SampleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ixtenix.correlation.CorrLineStyle;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartKeyData;

import model3.EnvScheme;
import model3.Lithology;
import model3.TxGroup;

public class PanelKey extends AbstractLegend {

    public enum Orientation {

        TOP, BOTTOM, LEFT, RIGHT
    }
    /**
     * These defaults are what a key gets from the no-argument constructor, from a null or blank
     * property string, or for any field missing from the end of a shorter string.
     */
    public Orientation orientation = Orientation.RIGHT;
    public boolean border = true;
    public float height = 50;
    public float separatorWidth = 2f;
    /**
     * Each flag enables one section of generateItemList; a section whose key data is empty is left
     * out even when its flag is set, except sampling, which is added whenever it is enabled.
     */
    public boolean text = true,
            bndKey = true,
            lithBase = true,
            lithQual = true,
            sampling = true,
            abnSchemes = true,
            correlationLines = true,
            txGroups = true,
            envSchemes = true,
            categories = true;

    public PanelKey() {
    }

    /**
     * Reads each field by its position: index 0 is an Orientation constant name, indexes 3 and 13
     * are floats, and every other index is a flag that is true only for the integer 1. A shorter
     * string leaves the later fields at their defaults and fields past index 13 are ignored; an
     * empty field, an unknown constant or a bad number throws from valueOf or the parse call.
     */
    public PanelKey(String prop) {
        //PROPERTIES: ORIENTATION|TEXT|BND_KEY|HEIGHT|BORDER|LITH_BASE|LITH_QUAL|ABN_SCHEME|CORR_LINE|SAMPLING_TYPE|TX_GROUP|ENV_SCHEME|TX_CATEGORY|SEP_WIDTH
        if (prop == null || prop.trim().isEmpty()) {
            return;
        }
        // Splitting drops trailing empty strings, so the trailing separator that getProperties
        // appends adds no extra field.
        String[] s = prop.split("\\|");
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0:
                    orientation = Orientation.valueOf(s[i]);
                    break;
                case 1:
                    text = Integer.parseInt(s[i]) == 1;
                    break;
                case 2:
                    bndKey = Integer.parseInt(s[i]) == 1;
                    break;
                case 3:
                    height = Float.parseFloat(s[i]);
                    break;
                case 4:
                    border = Integer.parseInt(s[i]) == 1;
                    break;
                case 5:
                    lithBase = Integer.parseInt(s[i]) == 1;
                    break;
                case 6:
                    lithQual = Integer.parseInt(s[i]) == 1;
                    break;
                case 7:
                    abnSchemes = Integer.parseInt(s[i]) == 1;
                    break;
                case 8:
                    correlationLines = Integer.parseInt(s[i]) == 1;
                    break;
                case 9:
                    sampling = Integer.parseInt(s[i]) == 1;
                    break;
                case 10:
                    txGroups = Integer.parseInt(s[i]) == 1;
                    break;
                case 11:
                    envSchemes = Integer.parseInt(s[i]) == 1;
                    break;
                case 12:
                    categories = Integer.parseInt(s[i]) == 1;
                    break;
                case 13:
                    separatorWidth = Float.parseFloat(s[i]);
                    break;
            }
        }
    }

    /**
     * Builds the legend entries afresh on every call, so they reflect the chart's current key
     * data, and returns the y just below the key, y + h; the += only changes the local parameter.
     */
    @Override
    public float draw(SBGraphics g, float x, float y, float w, float h, ChartProperties cp) {
        List<AbstractLegend.TextItem> items = generateItemList(cp);
        super.draw(g, x, y, w, h, cp, items, border);
        return y += h;
    }

    /**
     * Sections are appended in a fixed order: text keys, correlation lines, base lithology,
     * qualifiers, boundary types, sampling, abundance schemes, taxon groups, taxon categories and
     * environments. Each section opens with an item whose second argument is null, used as its
     * heading, followed by items pairing a symbol (style, lithology, boundary, colour) with its
     * label.
     */
    private List<AbstractLegend.TextItem> generateItemList(ChartProperties cp) {
        List<AbstractLegend.TextItem> items = new LinkedList<AbstractLegend.TextItem>();

        //NUMBERED (UNPLACED) TEXT ITEMS
        List<Object> unplacedText = cp.getKeyData().getUnplacedText();
        if (text && !unplacedText.isEmpty()) {
            items.add(new AbstractLegend.TextItem("Text Keys", null));
            // Unplaced text is numbered from 1 in list order, so the first entry is labelled *1
            // and paired with the object itself.
            for (int i = 0; i < unplacedText.size(); i++) {
                items.add(new AbstractLegend.TextItem("*" + (i + 1), unplacedText.get(i)));
            }
        }

        //CORRELATION
        if (correlationLines && cp.getKeyData().hasCorr()) {
            items.add(new AbstractLegend.TextItem("Correlation Lines", null));
            // Only correlations with a template ID of zero or less produce an item, each drawn
            // with its default line style and named by toString.
            for (Correlation correlation : cp.getKeyData().getCorrelations()) {
                if (correlation.getTemplateID() <= 0) {
                    items.add(new AbstractLegend.TextItem(correlation.getDefaultLineStyle(), correlation.toString()));
                } else {
                    assert false;
                }
            }
            // Individual correlation lines follow, in the map's iteration order.
            for (Map.Entry<CorrelationLine, CorrLineStyle> entry : cp.getKeyData().getCorrLines().entrySet()) {
                CorrLineStyle style = entry.getValue();
                // A style without its own colour takes the line's colour; it is copied first
                // through a getProperties round trip so the style held in the key data is left
                // unchanged.
                if (style.getColour() == null) {
                    style = new CorrLineStyle(style.getProperties());
                    style.setColour(entry.getKey().getColour());
                }
                items.add(new AbstractLegend.TextItem(style, entry.getKey().toString()));
            }
        }

        //BASE LITHOLOGY
        if (lithBase && !cp.getKeyData().getLithInt().isEmpty()) {
            // Copied before sorting so the key data's collection is not reordered; Lithology's
            // natural ordering sets the order of the entries.
            List<Lithology> lithInt = new LinkedList<Lithology>(cp.getKeyData().getLithInt());
            Collections.sort(lithInt);
            items.add(new AbstractLegend.TextItem("Base Lithology", null));
            for (Lithology lith : lithInt) {
                items.add(new AbstractLegend.TextItem(lith, lith.getDescr()));
            }
        }

        //LITHOLOGY QUALIFIERS
        if (lithQual && !cp.getKeyData().getLithQual().isEmpty()) {
            // Sorted on a copy for the same reason as the base lithology list.
            List<Lithology> lithQuals = new LinkedList<Lithology>(cp.getKeyData().getLithQual());
            Collections.sort(lithQuals);
            items.add(new AbstractLegend.TextItem("Lithology Qualifiers", null));
            for (Lithology lith : lithQuals) {
                items.add(new AbstractLegend.TextItem(lith, lith.getDescr()));
            }
        }

        //BOUNDARY TYPE
        Set<Boundary> bnds = cp.getKeyData().getBnds();
        if (bndKey && !bnds.isEmpty()) {
            items.add(new AbstractLegend.TextItem("Boundary Types", null));
            // Iterating Boundary.values() and filtering by the set lists boundaries in enum
            // declaration order whatever the set's own order, and each appears at most once.
            for (Boundary bnd : Boundary.values()) {
                if (bnds.contains(bnd)) {
                    items.add(new AbstractLegend.TextItem(bnd, bnd.toString()));
                }
            }
        }

        //SAMPLING
        if (sampling) {
            // The three sample types are listed whenever sampling is on, whether or not the chart
            // uses them.
            items.add(new AbstractLegend.TextItem("Sampling", null));
            items.add(new AbstractLegend.TextItem(SampleType.CU, "Cutting"));
            items.add(new AbstractLegend.TextItem(SampleType.CO, "Core"));
            items.add(new AbstractLegend.TextItem(SampleType.SC, "Sidewall Core"));
        }

        //ABUNDANCE SCHEMES
        if (abnSchemes) {
            // Each scheme gets its own heading item, the scheme object itself, followed by one
            // swatch per entry in the scheme's colour.
            for (ChartKeyData.AbundanceSchemeColor abnColor : cp.getKeyData().getAbnSchemes()) {
                AbundanceScheme sch = abnColor.abundanceScheme();
                items.add(new AbstractLegend.TextItem(sch, null));
                // The swatch value grows linearly with the entry index and reaches 2.5 at the last
                // entry; with four entries the values are 0.625, 1.25, 1.875 and 2.5. An empty
                // scheme adds only its heading because the loop does not run.
                float iWidth = 2.5f / sch.getEntryCount();
                for (int i = 0; i < sch.getEntryCount(); i++) {
                    AbundanceScheme.AbundanceSchemeEntry e = sch.getEntry(i);
                    // The label shows the range an entry covers: from its own output value up to
                    // one below the next entry's value, just the value when the next one is
                    // exactly one higher, and a trailing plus for the last entry. For output
                    // values 1, 3 and 4 the entries read 1 to 2, then 3 alone, then 4 and above.
                    String s = e.entryName() + " (" + e.outputVal()
                            + (i == sch.getEntryCount() - 1 ? "+"
                            : (Math.abs(e.outputVal() - (sch.getEntry(i + 1).outputVal() - 1)) > 0
                            ? "-" + (sch.getEntry(i + 1).outputVal() - 1) : ""))
                            + ")";
                    items.add(new AbstractLegend.TextItem(new FloatColor((i + 1) * iWidth, abnColor.color()), s));
                }
            }
        }

        //TAXON GROUP
        if (txGroups && !cp.getKeyData().getTxGroups().isEmpty()) {
            items.add(new AbstractLegend.TextItem("Taxon Groups", null));
            // Groups are sorted on a copy; the description is appended after a dash only when it
            // is non-null.
            ArrayList<TxGroup> groups = new ArrayList<TxGroup>(cp.getKeyData().getTxGroups());
            Collections.sort(groups);
            for (TxGroup group : groups) {
                items.add(new AbstractLegend.TextItem(group.getColour(), group.getName() + (group.getDescr() != null ? " - " + group.getDescr() : "")));
            }
        }

        //TAXON CATEGORY
        if (categories && !cp.getKeyData().getCategories().isEmpty()) {
            items.add(new AbstractLegend.TextItem("Taxon Categories", null));
            // Categories are sorted on a copy and labelled as mnemonic, dash, name.
            ArrayList<Category> cats = new ArrayList<Category>(cp.getKeyData().getCategories());
            Collections.sort(cats);
            for (Category cat : cats) {
                items.add(new AbstractLegend.TextItem(cat.getColour(), cat.getMnemonic() + " - " + cat.getName()));
            }
        }

        //ENVIRONMENTAL INTERPRETATIONS
        if (envSchemes && !cp.getKeyData().getEnvSchemes().isEmpty()) {
            // Each environment scheme gets its own heading, then one entry per class, with classes
            // numbered from 1 through getNClasses inclusive.
            for (EnvScheme envSch : cp.getKeyData().getEnvSchemes()) {
                items.add(new AbstractLegend.TextItem("Environment: " + envSch.getName(), null));
                for (int i = 1; i <= envSch.getNClasses(); i++) {
                    items.add(new AbstractLegend.TextItem(envSch.getColour(i), envSch.getTerm(i, true)));
                }
            }
        }
        return items;
    }

    /**
     * Returns the configured height field, not the h passed to draw.
     */
    float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Chart Key";
    }

    /**
     * Compares all fourteen settings; a subclass instance never equals a PanelKey because classes
     * must match exactly. Floats are compared by bit pattern, so two NaN values count as equal
     * while 0.0 and -0.0 do not, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PanelKey other = (PanelKey) obj;
        if (Float.floatToIntBits(this.height) != Float.floatToIntBits(other.height)) {
            return false;
        }
        if (this.orientation != other.orientation) {
            return false;
        }
        if (this.text != other.text) {
            return false;
        }
        if (this.border != other.border) {
            return false;
        }
        if (this.lithBase != other.lithBase) {
            return false;
        }
        if (this.lithQual != other.lithQual) {
            return false;
        }
        if (this.sampling != other.sampling) {
            return false;
        }
        if (this.abnSchemes != other.abnSchemes) {
            return false;
        }
        if (this.envSchemes != other.envSchemes) {
            return false;
        }
        if (this.correlationLines != other.correlationLines) {
            return false;
        }
        if (this.txGroups != other.txGroups) {
            return false;
        }
        if (this.categories != other.categories) {
            return false;
        }
        if (Float.floatToIntBits(this.separatorWidth) != Float.floatToIntBits(other.separatorWidth)) {
            return false;
        }
        if (this.bndKey != other.bndKey) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same fourteen fields as equals with the multiplier 37, using the same float bit
     * patterns, so equal keys hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.orientation);
        hash = 37 * hash + (this.border ? 1 : 0);
        hash = 37 * hash + Float.floatToIntBits(this.height);
        hash = 37 * hash + (this.text ? 1 : 0);
        hash = 37 * hash + (this.bndKey ? 1 : 0);
        hash = 37 * hash + (this.lithBase ? 1 : 0);
        hash = 37 * hash + (this.lithQual ? 1 : 0);
        hash = 37 * hash + (this.sampling ? 1 : 0);
        hash = 37 * hash + (this.abnSchemes ? 1 : 0);
        hash = 37 * hash + (this.correlationLines ? 1 : 0);
        hash = 37 * hash + (this.txGroups ? 1 : 0);
        hash = 37 * hash + (this.envSchemes ? 1 : 0);
        hash = 37 * hash + (this.categories ? 1 : 0);
        hash = 37 * hash + Float.floatToIntBits(this.separatorWidth);
        return hash;
    }

    /**
     * Writes the fields in the order the String constructor reads them, each followed by a
     * separator, so the result ends with a pipe; floats use Java's default float text, e.g. height
     * 50 becomes 50.0, which Float.parseFloat reads back.
     */
    String getProperties() {
        String[] props = new String[]{
            "" + orientation.name(),
            "" + (text ? 1 : 0),
            "" + (bndKey ? 1 : 0),
            "" + height,
            "" + (border ? 1 : 0),
            "" + (lithBase ? 1 : 0),
            "" + (lithQual ? 1 : 0),
            "" + (abnSchemes ? 1 : 0),
            "" + (correlationLines ? 1 : 0),
            "" + (sampling ? 1 : 0),
            "" + (txGroups ? 1 : 0),
            "" + (envSchemes ? 1 : 0),
            "" + (categories ? 1 : 0),
            "" + separatorWidth
        };
        String s = new String();
        for (String prop : props) {
            s += prop + "|";
        }
        return s;
    }
}
