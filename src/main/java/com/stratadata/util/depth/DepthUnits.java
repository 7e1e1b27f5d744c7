package com.stratadata.util.depth;

/** Units of depth, each with its code character (as stored), abbreviation and size in metres. */
public enum DepthUnits {
    METRES('M', "m", 1.0),
    FEET('F', "ft", 0.3048);

    private final char code;
    private final String abr;
    final double metres;

    DepthUnits(char code, String abr, double metres) {
        this.code = code;
        this.abr = abr;
        this.metres = metres;
    }

    /** The units for a code character (either case); metres for any other. */
    public static DepthUnits getUnits(char code) {
        return Character.toUpperCase(code) == FEET.code ? FEET : METRES;
    }

    public char getChar() {
        return code;
    }

    public String getAbr() {
        return abr;
    }
}
