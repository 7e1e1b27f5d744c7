package ixtenix.panel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import model3.TxGroup;
import model3.TxGroupSet;

/**
 * Settings of an inner panel of a taxon panel, with the occurrence filters all
 * inner panel types share. The include flags are tri-state: null shows all,
 * true only the qualified occurrences, false excludes them.
 */
public abstract class PanelTaxonPropertiesBase extends PanelProperties {

    Boolean includeRw, includeCv, includeQ, includeTr, includeCn;
    TxGroup exclGroup;
    /**Species types shown (null: all).*/
    Set<Integer> subTypes;
    /**Minimum count of an occurrence to be shown.*/
    int thresholdCount;
    boolean useSplits;
    boolean normaliseWeight;
    /**Sample weight (g) that counts are normalised to.*/
    float normalWeight = 10f;
    TxGroupSet relativeGroupSet;
    /**Whether the database can store a relative group set (CHTPANLMBR.relative_set_id).*/
    boolean hasRelativeGroupSetOption;

    /**Inner panel properties have no panel type.*/
    protected PanelTaxonPropertiesBase() {
        super(null);
    }

    protected PanelTaxonPropertiesBase(PanelTaxonPropertiesBase rhs) {
        super(rhs.getPanelType());
        copyFilters(rhs);
    }

    /**Copies the shared filter settings of rhs.*/
    protected final void copyFilters(PanelTaxonPropertiesBase rhs) {
        includeRw = rhs.includeRw;
        includeCv = rhs.includeCv;
        includeQ = rhs.includeQ;
        includeTr = rhs.includeTr;
        includeCn = rhs.includeCn;
        exclGroup = rhs.exclGroup;
        subTypes = rhs.subTypes != null ? new HashSet<>(rhs.subTypes) : null;
        thresholdCount = rhs.thresholdCount;
        useSplits = rhs.useSplits;
        normaliseWeight = rhs.normaliseWeight;
        normalWeight = rhs.normalWeight;
        relativeGroupSet = rhs.relativeGroupSet;
        hasRelativeGroupSetOption = rhs.hasRelativeGroupSetOption;
    }

    public abstract PanelTaxonPropertiesBase createCopy();

    /**@return new default properties of an inner panel type.*/
    static PanelTaxonPropertiesBase getDefaultProperties(PanelTaxonType type) {
        return switch (type) {
            case SAMPLES -> new PanelTaxonSamplesProperties(null);
            case TAXON -> new PanelTaxonProperties(null, null);
            case DENDRO -> new PanelDendrogramProperties(null);
        };
    }

    /**@return the ID of the composite standard used, or null.*/
    Integer getStdID() {
        return null;
    }

    /**@return the ID of the highlighted taxon group, or null.*/
    public Integer getFilterGrpID() {
        return null;
    }

    /**@return the ID of the header scheme, or null.*/
    public Integer getSchID() {
        return null;
    }

    public Integer getExclGrpID() {
        return exclGroup != null ? exclGroup.getID() : null;
    }

    public Integer getRelativeSetID() {
        return relativeGroupSet != null ? relativeGroupSet.getID() : null;
    }

    public Set<Integer> getSubTypes() {
        return subTypes;
    }

    public void addSubType(int specTypeID) {
        if (subTypes == null) {
            subTypes = new HashSet<>();
        }
        subTypes.add(specTypeID);
    }

    /**Compares the shared filter settings only.*/
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PanelTaxonPropertiesBase rhs
                && Objects.equals(includeRw, rhs.includeRw) && Objects.equals(includeCv, rhs.includeCv)
                && Objects.equals(includeQ, rhs.includeQ) && Objects.equals(includeTr, rhs.includeTr)
                && Objects.equals(includeCn, rhs.includeCn) && exclGroup == rhs.exclGroup
                && Objects.equals(subTypes, rhs.subTypes) && thresholdCount == rhs.thresholdCount
                && useSplits == rhs.useSplits && normaliseWeight == rhs.normaliseWeight
                && normalWeight == rhs.normalWeight && relativeGroupSet == rhs.relativeGroupSet;
    }

    @Override
    public int hashCode() {
        return Objects.hash(includeRw, includeCv, includeQ, includeTr, includeCn, exclGroup, subTypes, thresholdCount,
                useSplits, normaliseWeight, normalWeight, relativeGroupSet);
    }
}
