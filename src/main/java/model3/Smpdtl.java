package model3;

import com.stratadata.model3.Discipline;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One analysis of a sample (table SMPDTL smpdtl_id, sample_id, analyst header, barren, analysed, split factors coarse/
 * medium/fine, weight, proximal, distal, label, updated) and its occurrences (TAXONOCC).
 */
public class Smpdtl {

    final int smpdtlID;
    final Sample sample;
    final AnalystHeader header;
    boolean barren;
    boolean analysed;
    float coarse, medium, fine;
    double weight;
    int proximal, distal;
    String label, comments;
    Date updated;
    final List<TaxonOcc> occurrences = new ArrayList<>();

    public Smpdtl(int smpdtlID, Sample sample, AnalystHeader header) {
        this.smpdtlID = smpdtlID;
        this.sample = sample;
        this.header = header;
    }

    /** A copy of the analysis (no occurrences) for sample and header. */
    Smpdtl copy(Sample sample, AnalystHeader header) {
        Smpdtl c = new Smpdtl(smpdtlID, sample, header);
        c.barren = barren;
        c.analysed = analysed;
        c.coarse = coarse;
        c.medium = medium;
        c.fine = fine;
        c.weight = weight;
        c.proximal = proximal;
        c.distal = distal;
        c.label = label;
        c.comments = comments;
        c.updated = updated;
        return c;
    }

    public Sample getSample() {
        return sample;
    }

    public AnalystHeader getHeader() {
        return header;
    }

    public Discipline getDiscipline() {
        return header.getDiscipline();
    }

    public char getDiscID() {
        return header.getDiscID();
    }

    public String getAnalystAbr() {
        return header.getAnalyst();
    }

    public int getAnalyNo() {
        return header.getAnalyNumber();
    }

    public String getLabel() {
        return label;
    }

    /** Biostratigraphic comments on the analysis; null if none. */
    public String getComments() {
        return comments;
    }

    public boolean getBarren() {
        return barren;
    }

    public boolean isAnalysed() {
        return analysed;
    }

    /** Split factor of the coarse fraction (count multiplier; 0 = not split). */
    public float getCoarse() {
        return coarse;
    }

    public float getMedium() {
        return medium;
    }

    public float getFine() {
        return fine;
    }

    public double getWeight() {
        return weight;
    }

    /** Proximal environment class (1..n of the header's environment scheme; 0 none). */
    public int getProximal() {
        return proximal;
    }

    public int getDistal() {
        return distal;
    }

    /** Latest update of the analysis or any of its occurrences. */
    public Date getUpdatedCascaded() {
        Date d = updated;
        for (TaxonOcc o : occurrences) {
            if (o.updated != null && (d == null || o.updated.after(d))) {
                d = o.updated;
            }
        }
        return d;
    }

    public List<TaxonOcc> getOccurUnsorted() {
        return occurrences;
    }

    /** The occurrences sorted by taxon name. */
    public List<TaxonOcc> getOccurSorted() {
        List<TaxonOcc> l = new ArrayList<>(occurrences);
        l.sort(Comparator.comparing(o -> o.getTaxon().toString(false, false)));
        return l;
    }

    public boolean hasSpecies(int specID) {
        return occurrences.stream().anyMatch(o -> o.getSpecID() == specID);
    }

    /** The abundance strings of the taxon's occurrences in this analysis, comma separated ("" if absent). */
    public String getOccurString(Taxon taxon) {
        StringBuilder b = new StringBuilder();
        for (TaxonOcc o : occurrences) {
            if (o.getSpecID() == taxon.getSpecID()) {
                b.append(b.length() > 0 ? ", " : "").append(o.toAbnString());
            }
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return sample + " " + header;
    }
}
