package com.stratadata.model3.well.analysis;

/** Situation of an occurrence (in situ, transported, reworked, caved, contaminant); abr is the flag shown. */
public enum Situation {
    INSITU(""),
    TR("tr"),
    RW("rw"),
    CV("cv"),
    CN("cn");

    private final String abr;

    Situation(String abr) {
        this.abr = abr;
    }

    public String getAbr() {
        return abr;
    }
}
