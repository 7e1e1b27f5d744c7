package model3;

import com.stratadata.model3.well.analysis.Situation;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;
import java.util.Date;

/**
 * One occurrence of a taxon in an analysis (table TAXONOCC smpdtl_id, spec_id, spec_type_id, situation, ident_type,
 * questionable, marker, outside_count, coarse, medium, fine, sub_abund, comments, imageset_id, updated).
 */
public class TaxonOcc {

    /** Size fraction of a count. */
    public enum SizeFraction {
        COARSE, MEDIUM, FINE
    }

    final Taxon taxon;
    int specType;
    String specTypeString = "";
    Situation situation = Situation.INSITU;
    char identType = ' ';
    boolean questionable, marker, outsideCount;
    int coarse, medium, fine;
    String subAbund = "";
    String comment;
    int imageSetID;
    Date updated;

    public TaxonOcc(Taxon taxon) {
        this.taxon = taxon;
    }

    /** A copy of the occurrence, for taxon. */
    TaxonOcc copy(Taxon taxon) {
        TaxonOcc c = new TaxonOcc(taxon);
        c.specType = specType;
        c.specTypeString = specTypeString;
        c.situation = situation;
        c.identType = identType;
        c.questionable = questionable;
        c.marker = marker;
        c.outsideCount = outsideCount;
        c.coarse = coarse;
        c.medium = medium;
        c.fine = fine;
        c.subAbund = subAbund;
        c.comment = comment;
        c.imageSetID = imageSetID;
        c.updated = updated;
        return c;
    }

    public Taxon getTaxon() {
        return taxon;
    }

    public int getSpecID() {
        return taxon.getSpecID();
    }

    /** Species type id (SPECTYPE; 0 = none). */
    public int getSpecType() {
        return specType;
    }

    /** Description of the species type ("" if none). */
    public String getSpecTypeString() {
        return specTypeString;
    }

    public Situation getSituation() {
        return situation;
    }

    public boolean getCaved() {
        return situation == Situation.CV;
    }

    public boolean getReworked() {
        return situation == Situation.RW;
    }

    public boolean getContamination() {
        return situation == Situation.CN;
    }

    public boolean getQuestionable() {
        return questionable;
    }

    public boolean isMarker() {
        return marker;
    }

    /** Seen outside the count (presence only). */
    public boolean isOutsideCount() {
        return outsideCount;
    }

    /** Identification qualifier: ' ' none, '?' questionable, 'c' cf., 'a' aff. */
    public char getIdentType() {
        return identType;
    }

    public int getCoarse() {
        return coarse;
    }

    public int getMedium() {
        return medium;
    }

    public int getFine() {
        return fine;
    }

    public int getTotalCount() {
        return coarse + medium + fine;
    }

    /** The count with each fraction multiplied by its split factor (a factor of 0 counts as 1). */
    public double getTotalCount(float c, float m, float f) {
        return coarse * factor(c) + medium * factor(m) + fine * factor(f);
    }

    private static float factor(float f) {
        return f > 0 ? f : 1;
    }

    /** The semi-quantitative abundance code ("" if none). */
    public String getSubAbund() {
        return subAbund;
    }

    /** The name of the scheme entry matching the code, else the code. */
    public String getSubAbund(AbundanceScheme scheme) {
        int i = scheme != null ? scheme.getIndex(subAbund) : -1;
        return i >= 0 ? scheme.getEntry(i).entryName() : subAbund;
    }

    public double getDerivedCount(AbundanceScheme scheme) {
        return getDerivedCount(scheme, 0, 0, 0);
    }

    /** The count (split factors applied), or, when there is none, the count the scheme gives the abundance code. */
    public double getDerivedCount(AbundanceScheme scheme, float c, float m, float f) {
        double count = getTotalCount(c, m, f);
        if (count == 0 && scheme != null && !subAbund.isEmpty()) {
            int i = scheme.getIndex(subAbund);
            return i >= 0 ? scheme.getEntry(i).outputVal() : 0;
        }
        return count;
    }

    /** As getDerivedCount for one size fraction; an abundance code without counts is given to the coarse fraction. */
    public double getDerivedCount(AbundanceScheme scheme, SizeFraction fraction, float splitFactor) {
        int n = switch (fraction) {
            case COARSE -> coarse;
            case MEDIUM -> medium;
            case FINE -> fine;
        };
        if (getTotalCount() == 0 && fraction == SizeFraction.COARSE) {
            return getDerivedCount(scheme);
        }
        return n * factor(splitFactor);
    }

    public String getComment() {
        return comment;
    }

    /** Image set of the occurrence (IMAGE_RECORD imageset_id; 0 = none). */
    public int getImageSetID() {
        return imageSetID;
    }

    /** The count, else the abundance code, else "P" (present). */
    public String toAbnString() {
        return getTotalCount() > 0 ? String.valueOf(getTotalCount()) : !subAbund.isEmpty() ? subAbund : "P";
    }

    /** The taxon name (as Taxon.toString(author, cat)) with the situation flag and '?' when questionable. */
    public String toString(boolean author, boolean cat) {
        String s = taxon.toString(author, cat);
        if (situation != Situation.INSITU) {
            s += " " + situation.getAbr();
        }
        return questionable ? s + " ?" : s;
    }

    @Override
    public String toString() {
        return toString(false, false);
    }
}
