/*
 * Gathers the entries of the chart key while panels draw, from clear() to the next clear(). Texts
 * that did not fit get key numbers through putText; the other kinds go into insertion-ordered sets
 * or a map, so each distinct entry appears once, in the order it was first put. The getters return
 * the live collections, so readers see later puts and lose everything at the next clear().
 */
package ixtenix.util;

import com.stratadata.model3.scheme.Boundary;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtenix.correlation.CorrLineStyle;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;

import model3.EnvScheme;
import model3.Lithology;
import model3.SampleLithologyUnit;
import model3.TxGroup;

/**What the panels put in the chart key while drawing: numbered texts that
 * did not fit, correlations, lithologies, boundaries, abundance schemes,
 * taxon groups, categories and environment schemes. Cleared before each draw.*/
public class ChartKeyData {

    /**An abundance scheme and the colour its bars were drawn in.*/
    public record AbundanceSchemeColor(AbundanceScheme abundanceScheme, Color color) {
    }

    /**
     * A list, not a set, because a text's key number is its index plus one; indexOf compares by
     * equals, so equal texts share one number.
     */
    private final List<Object> unplacedText = new ArrayList<>();
    /**
     * Linked sets keep the order of the first put and drop later puts of an equal element, so key
     * entries follow drawing order.
     */
    private final Set<Correlation> correlations = new LinkedHashSet<>();
    /**
     * Putting a line that is already present replaces its style but keeps its first position in
     * the map.
     */
    private final Map<CorrelationLine, CorrLineStyle> corrLines = new LinkedHashMap<>();
    private final Set<Lithology> lithInt = new LinkedHashSet<>();
    private final Set<Lithology> lithQual = new LinkedHashSet<>();
    private final Set<Boundary> bnds = new LinkedHashSet<>();
    /**
     * The record's equals compares both scheme and colour, so one scheme drawn in two colours
     * gives two entries.
     */
    private final Set<AbundanceSchemeColor> abnSchemes = new LinkedHashSet<>();
    private final Set<TxGroup> txGroups = new LinkedHashSet<>();
    private final Set<Category> categories = new LinkedHashSet<>();
    private final Set<EnvScheme> envSchemes = new LinkedHashSet<>();

    public synchronized void clear() {
        unplacedText.clear();
        correlations.clear();
        corrLines.clear();
        lithInt.clear();
        lithQual.clear();
        bnds.clear();
        abnSchemes.clear();
        txGroups.clear();
        categories.clear();
        envSchemes.clear();
    }

    /**@param text a String or AttributedString
     * @return its number in the key (from 1), the same for equal texts*/
    public synchronized int putText(Object text) {
        // Example: putting "a", "b", "a" returns 1, 2, 1, and the list holds "a", "b".
        int i = unplacedText.indexOf(text);
        if (i < 0) {
            unplacedText.add(text);
            i = unplacedText.size() - 1;
        }
        return i + 1;
    }

    /**
     * The list itself, not a copy: it grows with later putText calls and is emptied by clear().
     */
    public List<Object> getUnplacedText() {
        return unplacedText;
    }

    public void putCorrelation(Correlation c) {
        correlations.add(c);
    }

    public void putCorrLine(CorrelationLine line, CorrLineStyle style) {
        corrLines.put(line, style);
    }

    public boolean hasCorr() {
        return !correlations.isEmpty() || !corrLines.isEmpty();
    }

    public Set<Correlation> getCorrelations() {
        return correlations;
    }

    public Map<CorrelationLine, CorrLineStyle> getCorrLines() {
        return corrLines;
    }

    /**Puts the lithology of a sample lithology (base lithology).*/
    public void putLithology(SampleLithologyUnit unit) {
        // A unit without a lithology adds nothing to the key.
        if (unit.getLithology() != null) {
            lithInt.add(unit.getLithology());
        }
    }

    public Set<Lithology> getLithInt() {
        return lithInt;
    }

    public Set<Lithology> getLithQual() {
        return lithQual;
    }

    public void putBnd(Boundary bnd) {
        bnds.add(bnd);
    }

    public Set<Boundary> getBnds() {
        return bnds;
    }

    public void putAbnScheme(AbundanceScheme scheme, Color color) {
        // A null scheme is skipped; the colour is stored as given.
        if (scheme != null) {
            abnSchemes.add(new AbundanceSchemeColor(scheme, color));
        }
    }

    public Set<AbundanceSchemeColor> getAbnSchemes() {
        return abnSchemes;
    }

    public void putTxGroup(TxGroup group) {
        txGroups.add(group);
    }

    public Set<TxGroup> getTxGroups() {
        return txGroups;
    }

    public void putCategory(Category cat) {
        categories.add(cat);
    }

    public Set<Category> getCategories() {
        return categories;
    }

    public void putEnvScheme(EnvScheme scheme) {
        envSchemes.add(scheme);
    }

    public Set<EnvScheme> getEnvSchemes() {
        return envSchemes;
    }
}
