package com.stratadata.model3;

/** A palaeontological discipline; its character code is what the database stores (disc_id). */
public enum Discipline {
    MICRO('M', "Micro", "Microfossils"),
    NANNO('N', "Nanno", "Nannofossils"),
    PALY('P', "Paly", "Palynomorphs"),
    MACRO('A', "Macro", "Macrofossils");

    private final char code;
    private final String abr;
    private final String noun;

    Discipline(char code, String abr, String noun) {
        this.code = code;
        this.abr = abr;
        this.noun = noun;
    }

    public char getChar() {
        return code;
    }

    /** Short name, e.g. "Micro"; plural adds an "s" ("all Micros"). */
    public String getAbr(boolean plural) {
        return plural ? abr + "s" : abr;
    }

    public String getNoun() {
        return noun;
    }

    /** The discipline whose code is the first character of s; null for null, empty or unknown (e.g. "null"). */
    public static Discipline getDisc(String s) {
        return s == null || s.isEmpty() || s.equalsIgnoreCase("null") ? null : getDisc(s.charAt(0));
    }

    public static Discipline getDisc(char c) {
        for (Discipline d : values()) {
            // Matching is case-insensitive, so 'm' and 'M' both give MICRO.
            if (d.code == Character.toUpperCase(c)) {
                return d;
            }
        }
        return null;
    }

    /** Parses a discipline written either as its name (MICRO) or its code (M); null if blank or unknown. */
    public static Discipline parseDisc(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        s = s.trim();
        for (Discipline d : values()) {
            // Compares against the short name ("Micro") as well as the constant name ("MICRO"), so
            // "micro" and "Micro" both parse.
            if (d.name().equalsIgnoreCase(s) || d.abr.equalsIgnoreCase(s)) {
                return d;
            }
        }
        // Only a one-character string falls back to the code, so "M" parses but "MX" gives null.
        return s.length() == 1 ? getDisc(s) : null;
    }
}
