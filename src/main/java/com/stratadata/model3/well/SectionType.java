package com.stratadata.model3.well;

/** Kind of section a Well record describes (WELLS.type: W well, O outcrop, S synthetic). */
public enum SectionType {
    WELL('W'),
    OUTCROP('O'),
    SYNTHETIC('S');

    private final char code;

    SectionType(char code) {
        this.code = code;
    }

    public static SectionType getType(char c) {
        for (SectionType t : values()) {
            if (t.code == Character.toUpperCase(c)) {
                return t;
            }
        }
        return WELL;
    }
}
