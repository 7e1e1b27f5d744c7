package com.stratadata.model3.well.sample;

import util.SBEnumUtils;

/** Sample type (SAMPLE.type); the order matters: ordinal() indexes panel properties. */
public enum SampleType {
    CU("Cutting", true),
    SC("Sidewall core", false),
    CO("Core", false),
    OC("Outcrop", false),
    LOG("Log", false);

    private final String descr;
    private final boolean cuttings;

    SampleType(String descr, boolean cuttings) {
        this.descr = descr;
        this.cuttings = cuttings;
    }

    public String getDescr() {
        return descr;
    }

    /** Whether the depth of a sample of this type is corrected (correctDepths: all types, correctCuttings: cuttings only). */
    public boolean correctDepth(boolean correctDepths, boolean correctCuttings) {
        return correctDepths || (cuttings && correctCuttings);
    }

    /** The type for a stored string (its name, case ignored); null if unknown. */
    public static SampleType getType(String s) {
        return s == null ? null : SBEnumUtils.searchEnum(SampleType.class, s.trim());
    }
}
