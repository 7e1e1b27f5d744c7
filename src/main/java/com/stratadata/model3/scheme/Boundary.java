package com.stratadata.model3.scheme;

/** Boundary type of an interval or picked surface; the int is the stored code (bnd columns, 0 = none). */
public enum Boundary {
    CONF(1, "Conformable"),
    QCONF(2, "Possibly conformable"),
    GRAD(3, "Gradational"),
    UNCONF(4, "Unconformable"),
    QUNCONF(5, "Possibly unconformable"),
    FAULT(6, "Faulted"),
    QFAULT(7, "Possibly faulted"),
    DIACH(8, "Diachronous");

    private final int dbInt;
    private final String descr;

    Boundary(int dbInt, String descr) {
        this.dbInt = dbInt;
        this.descr = descr;
    }

    public int getDBint() {
        return dbInt;
    }

    /** The boundary for a stored code; null for 0 or an unknown code. */
    public static Boundary getBnd(int dbInt) {
        for (Boundary b : values()) {
            if (b.dbInt == dbInt) {
                return b;
            }
        }
        return null;
    }

    /** True for the unconformable boundaries (a gap in time). */
    public boolean isDisconformable() {
        return this == UNCONF || this == QUNCONF;
    }

    @Override
    public String toString() {
        return descr;
    }
}
