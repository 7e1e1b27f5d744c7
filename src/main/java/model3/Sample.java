package model3;

import com.stratadata.model3.well.sample.SampleType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sample of a well (table SAMPLE sample_id, well_id, top, base, type, descr): depths in metres (either may be null),
 * its analyses (Smpdtl), lithology (SAMPLE_LITH) and ages per interpretation (SAMPLE_AGE).
 */
public class Sample {

    /** The age given to a sample in one interpretation. */
    public record SampleAge(double age, Double ageBelow, Double errMinus, Double errPlus, String comments, int confidence) {
    }

    private final SBdb db;
    private final int sampleID;
    private final int wellID;
    private final Double top;
    private final Double base;
    private final SampleType type;
    private final String descr;
    private final SampleLithology lithology;
    private final List<Smpdtl> smpdtls = new ArrayList<>();
    final Map<Integer, SampleAge> ages = new HashMap<>();
    /** Depth units ('M'/'F') in which the sample is shown. */
    public char displayUnits;

    public Sample(SBdb db, int sampleID, int wellID, char displayUnits, Double top, Double base, SampleType type, String descr,
            SampleLithology lithology) {
        this.db = db;
        this.sampleID = sampleID;
        this.wellID = wellID;
        this.displayUnits = displayUnits;
        this.top = top;
        this.base = base;
        this.type = type;
        this.descr = descr;
        this.lithology = lithology;
    }

    /** A template sample (no well), e.g. for chart previews. */
    public Sample(SBdb db, char displayUnits, Double top, Double base, SampleType type, String descr, SampleLithologyUnit[] lith) {
        this(db, 0, 0, displayUnits, top, base, type, descr,
                new SampleLithology(lith == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(lith))));
    }

    /** A copy of s in db (workspace): same id, depths, lithology and ages; no analyses. */
    Sample(SBdb db, Sample s) {
        this(db, s.sampleID, s.wellID, s.displayUnits, s.top, s.base, s.type, s.descr, s.lithology);
        ages.putAll(s.ages);
    }

    public int getSampleID() {
        return sampleID;
    }

    public int getWellID() {
        return wellID;
    }

    /** The sample's depth: its top when the database uses sample tops, else its base (the other one if that is null). */
    public double getDepth() {
        Double d = db != null && db.useSampleTops() ? (top != null ? top : base) : (base != null ? base : top);
        return d != null ? d : 0;
    }

    public Double getTopDepth() {
        return top;
    }

    public Double getBaseDepth() {
        return base;
    }

    public boolean hasDepthRange() {
        return top != null && base != null && !top.equals(base);
    }

    public SampleType getType() {
        return type;
    }

    /** The stored type string (SampleType name). */
    public String getTypeString() {
        return type != null ? type.name() : "";
    }

    public String getDescr() {
        return descr;
    }

    /** The analyses of the sample (filled by Well.loadAnalyses). */
    public List<Smpdtl> getSmpdtls() {
        return smpdtls;
    }

    public List<Smpdtl> getAnalysesCopy() {
        return new ArrayList<>(smpdtls);
    }

    public boolean hasDisciplineData(char discID) {
        return smpdtls.stream().anyMatch(d -> d.getDiscID() == discID);
    }

    public SampleLithology getLithology() {
        return lithology;
    }

    public boolean hasAgeData(int interpID) {
        return ages.containsKey(interpID);
    }

    public Double getAge(int interpID) {
        SampleAge a = ages.get(interpID);
        return a != null ? a.age() : null;
    }

    public Double getAgeBelow(int interpID) {
        SampleAge a = ages.get(interpID);
        return a != null ? a.ageBelow() : null;
    }

    public Double getAgeErrorMinus(int interpID) {
        SampleAge a = ages.get(interpID);
        return a != null ? a.errMinus() : null;
    }

    public Double getAgeErrorPlus(int interpID) {
        SampleAge a = ages.get(interpID);
        return a != null ? a.errPlus() : null;
    }

    public void setAge(int interpID, double age, Double ageBelow, float errMinus, float errPlus, String comments, int confidence) {
        ages.put(interpID, new SampleAge(age, ageBelow, (double) errMinus, (double) errPlus, comments, confidence));
    }

    /** Puts an age as read from SAMPLE_AGE or XML. */
    public void putAge(int interpID, SampleAge age) {
        ages.put(interpID, age);
    }

    @Override
    public String toString() {
        return toString(displayUnits);
    }

    /** Description and depth (range) in the given units, e.g. "core 1200-1210m". */
    public String toString(char units) {
        com.stratadata.util.depth.DepthUnits u = com.stratadata.util.depth.DepthUnits.getUnits(units);
        String d = top != null && base != null && !top.equals(base)
                ? util.SB.floatString(com.stratadata.util.depth.DepthUtils.convFromM(top, u), 2) + "-"
                        + util.SB.floatString(com.stratadata.util.depth.DepthUtils.convFromM(base, u), 2)
                : util.SB.floatString(com.stratadata.util.depth.DepthUtils.convFromM(getDepth(), u), 2);
        return (descr != null ? descr + " " : "") + d + u.getAbr();
    }
}
