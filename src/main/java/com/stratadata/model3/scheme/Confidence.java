package com.stratadata.model3.scheme;

/** Confidence of a pick; the int is the stored "unconfidence" (0 = confident, higher = less sure). */
public enum Confidence {
    CONFIDENT(0, "Confident"),
    PROBABLE(1, "Probable"),
    POSSIBLE(2, "Possible");

    private final int dbInt;
    private final String descr;

    Confidence(int dbInt, String descr) {
        this.dbInt = dbInt;
        this.descr = descr;
    }

    public int getDBint() {
        return dbInt;
    }

    /** The confidence for a stored value; values out of range are clamped. */
    public static Confidence getConfidence(int dbInt) {
        return values()[Math.max(0, Math.min(values().length - 1, dbInt))];
    }

    /** The least confidence admitted by a maximum "unconfidence" value (as stored in panel properties). */
    public static Confidence getMaxUnconfidence(int maxUnconfidence) {
        return getConfidence(maxUnconfidence);
    }

    /** The boundary drawn for a pick of this confidence. */
    public Boundary asBoundary() {
        return this == CONFIDENT ? Boundary.CONF : Boundary.QCONF;
    }

    @Override
    public String toString() {
        return descr;
    }
}
