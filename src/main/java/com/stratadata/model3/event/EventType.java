package com.stratadata.model3.event;

/** Type of a biostratigraphic event; the character is the stored code (F = first downhole = top, L = last downhole = base). */
public enum EventType {
    TOP('F', "Top"),
    BASE('L', "Base"),
    SINGLE('S', "Single");

    private final char code;
    private final String descr;

    EventType(char code, String descr) {
        this.code = code;
        this.descr = descr;
    }

    public char getChar() {
        return code;
    }

    public String getDescr() {
        return descr;
    }
}
