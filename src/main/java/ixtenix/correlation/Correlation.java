/*
 * Holds the settings of one well-correlation chart node and the set of correlation lines it draws.
 * A node is built in one of two ways. The first is from a template, which fixes the type to the
 * template's and the scope to single, supplies the lines and sends rebuild callbacks. The second
 * is from a standard occurrence, which carries its own type, scope, hierarchy, scheme and data
 * types. Setters mostly act only when a value really differs. They call setPropertyChanged for
 * changes that affect which lines are correlated and setSoftChanged for look-only line style
 * changes. Template-backed nodes stay registered as template listeners until terminate is called.
 */
package ixtenix.correlation;

import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Boundary;
import com.stratadata.model3.scheme.Confidence;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import ixtenix.core.ChartProperties;
import ixtenix.graphics.text.HorizontalAlignment;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartNode;
import ixtenix.listener.ChartUpdate;

import model3.DataType;
import model3.IGDIntervalZone;
import model3.IGDScheme;
import model3.SBdb;
import model3.WellEvent;

import util.SBException;

public class Correlation extends ChartNode implements CorrelationTemplate.Listener {
    /**
     * Null for standard correlations; when set, the scope is SINGLE and the lines are rebuilt from
     * it on every template update.
     */
    private final CorrelationTemplate template;

    private final CorrelationScope scope;
    /**
     * For template correlations this must equal the template's type, which the constructor and
     * getCorrType assert.
     */
    private final CorrelationType type; // cache - available for non-template correlations

    /**
     * Passed to the template when lines are rebuilt and pushed into every line by setInterpID.
     */
    private int interpID;
    private CorrLineStyle defaultStyle;
    private boolean visibleOnly; // include only visible block intervals
    private boolean useBlockInterp; // use block-edge level where available for termination EBS
    /**
     * Null is read as "no types": includesType returns false and getDataTypes returns null.
     */
    private EnumSet dataTypes;
    /**
     * datum1 is the primary and datum2 the secondary datum; both are expected to be members of
     * lines, as getDatumString asserts.
     */
    private CorrelationLine datum1;
    private CorrelationLine datum2;
    /**
     * Only meaningful for unit types; setHier never stores values of zero or below.
     */
    private int hier;
    private IGDScheme scheme;
    /**
     * Stored as a database confidence integer; the boolean setter maps true to 100 and false to 0.
     */
    private int maxUnconfidence = 100;
    private boolean correlateRangedIntervals = true; // for Lith and Phil correlations - TODO - maybe enum?

    // from template, if available

    private Set<CorrelationLine> lines;

    private boolean isSelected = false; // UI is correlation selected? I.e. is in correlation selection state - maybe better handled at UI level? TODO
    private static final float SELECT_WEIGHT = 0.3f; // for display only

    /**
     * The asserts encode the pairing rule: a template implies SINGLE scope and the template's
     * type, and no template implies a non-SINGLE scope. Registering as a listener here is why
     * terminate must be called once the node is discarded.
     */
    private Correlation(CorrelationTemplate template, CorrelationType type, CorrelationScope scope) {
        this.template = template;
        this.type = type;
        this.scope = scope;

        if (template != null) {
            assert (type == template.getType() && scope == CorrelationScope.SINGLE);
            template.addListener(this);
        } else {
            assert (scope != CorrelationScope.SINGLE);
        }
    }

    /**
     * Removes the template listener registration so onCorrelationTemplateUpdated is no longer
     * called; does nothing for standard correlations.
     */
    public void terminate() {
        if (template != null) {
            template.deleteListener(this);
        }
    }

    public static Correlation createCorrelation(CorrelationTemplate template, CorrTemplateOcc corrOcc) {
        Correlation correlation =  new Correlation(template, template.getType(), CorrelationScope.SINGLE); // template correlations are always singles

        correlation.interpID = corrOcc.interpID;
        correlation.defaultStyle = new CorrLineStyle(corrOcc.style); // don't risk shared object
        correlation.visibleOnly = corrOcc.visible;
        correlation.useBlockInterp = corrOcc.useBlockInterp;
        correlation.maxUnconfidence = corrOcc.maxUnconfidence;
        correlation.correlateRangedIntervals = corrOcc.correlateRangedIntervals;
        // Lines must be loaded before the datum is restored, because setDatum searches this set
        // for lines whose datum string matches.
        correlation.lines = template.getImplementedLines(correlation.defaultStyle, corrOcc.interpID);
        correlation.setDatum(corrOcc.datumString);

        return correlation;
    }

    // static correlation - no template listener as no updates possible



    public static Correlation createCorrelation(CorrStdOcc corrOcc, SBdb sbdb) throws SQLException {
        // Standard correlations load no lines from a template; their settings all come from the
        // occurrence record.
        Correlation correlation =  new Correlation(null, corrOcc.type, corrOcc.scope);

        correlation.interpID = corrOcc.interpID;
        correlation.defaultStyle = new CorrLineStyle(corrOcc.type, corrOcc.style); // don't risk shared object
        correlation.visibleOnly = corrOcc.visible;
        correlation.useBlockInterp = corrOcc.useBlockInterp;
        correlation.maxUnconfidence = corrOcc.maxUnconfidence;
        correlation.correlateRangedIntervals = corrOcc.correlateRangedIntervals;
        // Unit types need a positive hierarchy and scheme id; this is checked only when assertions
        // are on.
        if (CorrelationType.isUnitType(corrOcc.type)) {
            assert(corrOcc.hier > 0 && corrOcc.schID > 0);
        }
        correlation.hier = corrOcc.hier;
        // A scheme id of zero or below leaves scheme null, so getSchID later reports 0.
        if (corrOcc.schID > 0) {
            correlation.scheme = sbdb.getIGDScheme(corrOcc.schID);
        }

        correlation.dataTypes = corrOcc.dataTypes;

        return correlation;
    }

    @Override
    public void onCorrelationTemplateUpdated() {
        // The template hands back new line objects, so the old datum references would no longer be
        // members of lines and must be matched again by datum string.
        lines = template.getImplementedLines(defaultStyle, interpID);

        // preserve datum if possible - match on merge name, which may be name.

        if (datum1 != null) {
            // Example: if datum1's string is "A" and the rebuilt set has a line whose datum string
            // is "A", that new line becomes datum1; if none matches, datum1 becomes null. datum2
            // is matched the same way, independently.
            String dString = datum1.getDatumString();
            datum1 = null;
            for (CorrelationLine l : lines) {
                if (l.getDatumString().equals(dString)) {
                    datum1 = l;
                    break;
                }
            }
        }

        if (datum2 != null) {
            String dString = datum2.getDatumString();
            datum2 = null;
            for (CorrelationLine l : lines) {
                if (l.getDatumString().equals(dString)) {
                    datum2 = l;
                    break;
                }
            }
        }

        // Flags the change before notifying so listeners see the node already marked as changed.
        setPropertyChanged();
        notifyListeners();
    }



    /**
     * 0 stands for "no template", in the same way getSchID returns 0 for "no scheme".
     */
    public int getTemplateID() {
        if (template != null) {
            return template.getID();
        } else {
            return 0;
        }
    }
    public int getInterpID() {
        return interpID;
    }
    public int getSchID() {
        if (scheme != null) {
            return scheme.getID();
        } else {
            return 0;
        }
    }
    public int getHier() {
        return hier;
    }
    public String getDefaultStyle() {
        String s = defaultStyle.getProperties();
        return s;
    }

    public CorrLineStyle getDefaultLineStyle() {
        return defaultStyle;
    }

    public boolean getVisibleOnly() {
        return visibleOnly;
    }
    public boolean getUseBlockInterp() {
        return useBlockInterp;
    }

    public int getMaxUnconfidence() {
        return maxUnconfidence;
    }

    public boolean getCorrelateRangedIntervals() {
        return correlateRangedIntervals;
    }

    public CorrelationType getCorrType() {
        assert (template == null || type == template.getType());
        return type;
    }
    public CorrelationScope getScope() {
        assert (template == null || scope == CorrelationScope.SINGLE);
        return scope;
    }
    public boolean includesType(Object o) {
        if (dataTypes == null) return false;

        return dataTypes.contains(o);
    }

    public boolean hasDatum() {
        return datum1 != null;
    }
    public void clearDatum() {
        datum2 = null;
        datum1 = null;
    }
    /**
     * Expects at least two entries whenever the first is non-null; a null primary also clears the
     * secondary, so a secondary never exists without a primary.
     */
    public void setDatum(CorrelationLine[] datum) {
        datum1 = datum[0];
        if (datum1 != null) {
            datum2 = datum[1];
        } else {
            datum2 = null;
        }
    }

    /**
     * Returns a copy so callers cannot change this node's set without going through setDataTypes.
     */
    public EnumSet getDataTypes() {
        if (dataTypes != null) {
            return EnumSet.copyOf(dataTypes);
        } else {
            return null;
        }
    }

    public void setDataTypes(Collection c) {
        if (template != null) {
            throw new IllegalStateException("Attempt to set data types on templated correlation");
        }

        // An equal collection is a no-op, so setPropertyChanged is not raised for unchanged
        // selections.
        if (c.equals(dataTypes)) return;  // EnumSets have value equality, as do many collections

        // An empty input clears the existing set in place instead of copying, because
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet. If dataTypes
        // is null and the input is empty, nothing changes and no flag is raised.
        if (c.isEmpty()) {
            if (dataTypes == null) return;
            dataTypes.clear();
        } else {
            dataTypes = EnumSet.copyOf(c);
        }
        setPropertyChanged();
    }

    public void setHier(int hier) {
        if (template != null) {
            throw new IllegalStateException("Attempt to set hier on templated correlation");
        }

        // Hierarchy only applies to unit types; for other types this fails under assertions and
        // otherwise silently ignores the call.
        if (!CorrelationType.isUnitType(type)) {
            assert(false);
            return;
        }

        if (this.hier != hier && hier > 0) {
            this.hier = hier;
            setPropertyChanged();
        }
    }
    public void setSchID(IGDScheme scheme) {
        if (template != null) {
            throw new IllegalStateException("Attempt to set hier on templated correlation");
        }
        if (!CorrelationType.isUnitType(type) || scheme == null) {
            assert(false);
            return;
        }
        // The scheme's IGD type must match the IGD type derived from this correlation's data type;
        // a mismatch is rejected rather than stored.
        if (scheme.getIGDType() != DataType.getIGDType(type.getDataType())) {
            throw new IllegalArgumentException("Wrong scheme type for correlation");
        }

        // Compared by reference, so a different scheme object with the same id still counts as a
        // change.
        if (this.scheme != scheme) {
            this.scheme = scheme;
            setPropertyChanged();
        }
    }

    public Set<CorrelationLine> getLines() {
        return lines;
    }


    public CorrelationLine getDatumPrimary() {
        return datum1;
    }

    public CorrelationLine getDatumSecondary() {
        return datum2;
    }

    @Override
    public String toString() {
        if (template != null) {
            return template.getName();
        }
        return toDisplayString(type, scope, dataTypes, scheme, hier);
    }

    /**
     * Builds a label from the data types, joined by ", ", with EventType entries named through
     * WellEvent. For unit types the hierarchy name is added in parentheses, and the scheme name in
     * brackets. For scope ALL the scope comes first, as "scope types type [scheme]". Otherwise the
     * scope follows the type, as "types type scope [scheme]".
     */
    public static String toDisplayString(CorrelationType type, CorrelationScope scope, EnumSet dataTypes, IGDScheme scheme, int hier) {
        String typeString = "";
        if (dataTypes != null) {
            for (Object o :  dataTypes) {
                if (!typeString.isEmpty()) {
                    typeString += ", ";
                }
                if (o instanceof EventType) {
                    typeString += WellEvent.getType((EventType)o);
                } else {
                    typeString += o.toString();
                }
            }
        }
        if (CorrelationType.isUnitType(type)) {
            typeString += " (" + IGDIntervalZone.getHierName(DataType.getIGDType(type.getDataType()), hier) + ")";
        }
        String schString = scheme != null ? " [" + scheme.getName() + "]" : "";

        switch (scope) {
            case ALL:
                return scope.toShortString() + " " + typeString + " " + type.toShortString() + schString;

            default:
                return typeString + " " + type.toShortString() + " " + scope.toShortString() + schString;
        }
    }

    /**
     * Display form: it joins the lines' toString values with ", " and returns an empty string when
     * there is no datum, unlike getDatumString.
     */
    public String toDatumString() {
        if (datum1 == null) {
            return "";
        }

        String s = datum1.toString();
        if (datum2 != null) {
            s += ", " + datum2.toString();
        }
        return s;
    }

    public void setInterpID(int interpID) {
        if (interpID != this.interpID) {
            this.interpID = interpID;
            // Every line carries its own interp ID, so each one is updated before the set is
            // replaced.
            for (CorrelationLine l : lines) {
                l.setInterpID(interpID);
            }
            lines = new HashSet<>(lines); // to signal lines modification
            setPropertyChanged();
        }
    }

    public void setVisibleOnly(boolean visibleOnly) {
        if (this.visibleOnly != visibleOnly) {
            this.visibleOnly = visibleOnly;
            setPropertyChanged();
        }
    }

    public void setUseBlockInterp(boolean useBlockInterp) {
        if (this.useBlockInterp != useBlockInterp) {
            this.useBlockInterp = useBlockInterp;
            setPropertyChanged();
        }
    }

    public void setMaxUnconfidence(Confidence conf) {
        if (maxUnconfidence != conf.getDBint()) {
            maxUnconfidence = conf.getDBint();
            setPropertyChanged();
        }
    }
    /**
     * True means any confidence is allowed (100) and false allows none (0).
     */
    public void setMaxUnconfidence(boolean conf) {
        int unconf = conf ? 100 : 0;
        if (maxUnconfidence != unconf) {
            maxUnconfidence = unconf;
            setPropertyChanged();
        }
    }

    public void setCorrelateRangedIntervals(boolean b) {
        if (correlateRangedIntervals != b) {
            correlateRangedIntervals = b;
            setPropertyChanged();
        }
    }


    /**
     * Colour, weight and label settings only change how lines look, so they raise a soft change.
     * The boundary style setter below raises a property change instead.
     */
    public void setDefaultLineColour(Color colour) {
        if (defaultStyle.setColour(colour)) {
            setSoftChanged();
        }
    }

    public void setDefaultLineStyle(Boundary bnd) {
        if (defaultStyle.setBnd(bnd)) {
            setPropertyChanged();
        }
    }

    public void setDefaultLineWeight(float weight) {
        if (defaultStyle.setWeight(weight)) {
            setSoftChanged();
        }
    }
    public void setDefaultLineLabel(boolean label) {
        if (defaultStyle.setLabel(label)) {
            setSoftChanged();
        }
    }
    public void setDefaultLineLabelAbr(boolean labelAbr) {
        if (defaultStyle.setLabelAbr(labelAbr)) {
            setSoftChanged();
        }
    }
    public void setDefaultLineLabelPosition(CorrLineStyle.LabelPosition labelPos) {
        if (defaultStyle.setPosition(labelPos)) {
            setSoftChanged();
        }
    }
    public void setDefaultLineLabelFontSize(ChartProperties.FontSizeExtended fontSize) {
        if (defaultStyle.setFontSize(fontSize)) {
            setSoftChanged();
        }
    }

    public void setDefaultLineLabelAlignment(HorizontalAlignment alignment) {
        if (defaultStyle.setAlignment(alignment)) {
            setSoftChanged();
        }
    }

    public void setDefaultLineLabelShowLabelType(boolean showLabelType) {
        if (defaultStyle.setShowLabelType(showLabelType)) {
            setSoftChanged();
        }
    }

    public void setDefaultLineLabelColours(boolean colourLabels) {
        if (defaultStyle.setColourLabels(colourLabels)) {
            setSoftChanged();
        }
    }



    /**
     * Replaces the lines without raising a change flag and without matching the datums again, so
     * callers must keep datum1 and datum2 consistent with the new set.
     */
    public void setLines(Set<CorrelationLine> lines) {
        this.lines = lines;
    }

    /**
     * Parses the persisted form produced by getDatumString. Example: "A,B" sets datum1 to the line
     * whose datum string is "A". Only if that succeeds is "B" looked up for datum2. If "A" is not
     * found, the loop stops and datum2 is left untouched. Entries beyond the second are ignored by
     * the switch.
     */
    private void setDatum(String datumString) {
        if (datumString == null || datumString.isEmpty()) return;

        String[] s = datumString.split(","); // first is primary, second secondary
        CorrelationLine datum;
        for (int i = 0; i < s.length && (i <= 0 || datum1 != null); i++) {
            datum = null;
            for (CorrelationLine l : lines) {
                if (l.getDatumString().equals(s[i])) {
                    datum = l;
                    break;
                }
            }

            // restore datum if available
            if (datum != null) {
                switch (i) {
                    case 0:
                        datum1 = datum;
                        break;
                    case 1:
                        datum2 = datum; break;
                    default:
                }
            }
        }
    }

    /**
     * Persisted form, joined by "," with no space so setDatum can split it back; null rather than
     * empty when there is no primary datum.
     */
    public String getDatumString() {
        String s;
        if (datum1 == null) return null;

        assert(lines.contains(datum1));
        s = datum1.getDatumString();
        if (datum2 != null) {
            assert (lines.contains(datum2));
            s += "," + datum2.getDatumString();
        }

        return s;
    }



    /**
     * Selection is UI state only, so no change flag is raised.
     */
    public void setSelected(boolean selected) {
        if (selected == isSelected) return;

        isSelected = selected;
    }

    /**
     * The weight is read from the default line style, which the setters above modify in place.
     */
    public float getDefaultLineWeight() {
        return defaultStyle.getWeight();
    }
    public boolean isSelected() {
        return isSelected;
    }



    /**
     * Both chart data hooks do no work for this node; its lines come from the template or from
     * setLines instead.
     */
    @Override
    public void prepareData(ChartUpdate update) {

    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {

    }
}
